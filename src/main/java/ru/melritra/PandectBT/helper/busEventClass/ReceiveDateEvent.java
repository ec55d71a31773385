package ru.melritra.PandectBT.helper.busEventClass;

import ru.melritra.PandectBT.DTO.Message;

/**
 * getAction returns the first constructor argument. getMessage returns null for events built from
 * two strings.
 */
public class ReceiveDateEvent {
    private String action;
    private Message message;


    public ReceiveDateEvent(String action, String data) {
        this.action = action;
    }

    public ReceiveDateEvent(String action, Message message) {
        this.action = action;
        this.message = message;
    }
    public Message getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }
}
