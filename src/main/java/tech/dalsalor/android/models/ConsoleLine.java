/*
 * Holds one console row whose text and direction are fixed at construction while the prompt alone
 * can be replaced, so rows can be updated in place without being rebuilt.
 */
package tech.dalsalor.android.models;

/**
 * One row of the console: the prompt shown before it, the text itself, and whether it was sent
 * (true) or received (false). ConsoleAdapter picks the row layout from isSend and rewrites the
 * prompt of every row of one kind when the prompt setting changes.
 */
public class ConsoleLine {

    /**
     * Not final, unlike the other two fields, because setPrompt rewrites it.
     */
    private String prompt;
    private final String command;
    private final boolean isSend;

    public ConsoleLine(String prompt, String command, boolean isSend) {
        this.prompt = prompt;
        this.command = command;
        this.isSend = isSend;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * Only the prompt can change; the text and the direction stay as the line was built.
     */
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getCommand() {
        return command;
    }

    public boolean isSend() {
        return isSend;
    }
}
