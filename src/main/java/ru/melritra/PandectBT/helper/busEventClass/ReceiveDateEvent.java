package ru.melritra.PandectBT.helper.busEventClass;

import ru.melritra.PandectBT.DTO.Message;

/**
 * getDate returns the first constructor argument. getMessage returns null for events built from
 * two strings.
 */
public class ReceiveDateEvent {
    private String date;
    private Message message;


    public ReceiveDateEvent(String address, String date) {
        this.date = address;
    }

    public ReceiveDateEvent(String address, Message message) {
        this.date = address;
        this.message = message;
    }
    public Message getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
