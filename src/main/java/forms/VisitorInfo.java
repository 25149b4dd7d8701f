package forms;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * The visitor-information form: the text it shows, the input it asks for and the name it is sent under.
 */
public class VisitorInfo {

    private final String name;
    private final String text;
    private final Input input;
    private final Message.Extras extras;

    public VisitorInfo(String name, String text, Input input, Message.Extras extras) {
        this.name = name;
        this.text = text;
        this.input = input;
        this.extras = extras;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public Input getInput() {
        return input;
    }

    public Message.Extras getExtras() {
        return extras;
    }

    /** The input field of the form: its type, label and the visitor detail it asks for ("visitor_name", ...). */
    public static class Input {

        private final String type;
        private final String label;
        private final String name;

        public Input(String type, String label, String name) {
            this.type = type;
            this.label = label;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }
    }
}
