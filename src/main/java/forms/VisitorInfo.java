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

    /** The input field of the form. */
    public static class Input {

        private final String type;
        private final String label;

        public Input(String type, String label) {
            this.type = type;
            this.label = label;
        }

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }
    }
}
