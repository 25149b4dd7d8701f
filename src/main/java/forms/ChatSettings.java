package forms;

/**
 * The chat form configuration: its type ("conversation" or a form), title and the name it is sent under.
 */
public class ChatSettings {

    private final String type;
    private final String name;
    private final String title;
    private final String attenderName;

    public ChatSettings(String type, String name, String title, String attenderName) {
        this.type = type;
        this.name = name;
        this.title = title;
        this.attenderName = attenderName;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getAttenderName() {
        return attenderName;
    }
}
