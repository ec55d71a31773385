/*
 * Event that carries an action string plus either a status or an update file with manufacture
 * data, depending on which constructor built it. Fields that the chosen constructor does not set
 * stay null, and nothing changes them after construction.
 */
package ru.melritra.PandectBT.helper.busEventClass;

import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.UpdateFile;

public class ServiceUpdateEvent{
    private String action;
    private UpdateFile updateFile;
    private ManufactureData manufactureData;
    private Integer status;

    public ManufactureData getManufactureData() {
        return manufactureData;
    }

    public Integer getStatus() {
        return status;
    }

    public ServiceUpdateEvent(String action){
        this.action=action;
    }

    /**
     * status is a boxed Integer, so getStatus returns null for events built by the other two
     * constructors.
     */
    public ServiceUpdateEvent(String action, Integer status){
        this.action=action;
        this.status=status;
    }
    public ServiceUpdateEvent(String action, UpdateFile updateFile, ManufactureData manufactureData){
        this.action=action;
        this.updateFile=updateFile;
        this.manufactureData=manufactureData;
    }
    public String getAction() {
        return action;
    }

    public UpdateFile getUpdateFile() {
        return updateFile;
    }
}
