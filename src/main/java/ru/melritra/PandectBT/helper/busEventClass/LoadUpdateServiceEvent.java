/*
 * Serializable event that pairs an update file with manufacture data. Both are set once by the
 * constructor, with no null checks, and are only read back through the getters.
 */
package ru.melritra.PandectBT.helper.busEventClass;

import java.io.Serializable;

import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.UpdateFile;

public class LoadUpdateServiceEvent implements Serializable {
    private UpdateFile updateFile;
    private ManufactureData manufactureData;


    public LoadUpdateServiceEvent(UpdateFile updateFile, ManufactureData manufactureData) {
        this.updateFile = updateFile;
        this.manufactureData = manufactureData;
    }

    public UpdateFile getUpdateFile() {
        return updateFile;
    }

    public ManufactureData getManufactureData() {
        return manufactureData;
    }

}
