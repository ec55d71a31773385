/*
 * Declares what callers can ask of the Bluetooth service layer: sending an action byte with a
 * payload, connecting, logging out, and reading the GATT services, link and immobilizer state,
 * readiness and session device.
 */
package ru.melritra.PandectBT.helper;

import android.bluetooth.BluetoothGattService;

import java.util.List;

import ru.melritra.PandectBT.DTO.SessionDevice;

/**
 * Интерфейс взаимодействия с уровнем сервиса
 */

public interface IServiceHandler {

    void sendData(byte action,byte[] data);

    void logout(boolean toHomeScreen);

    void connect();

    List<BluetoothGattService> getServices();

    int getImmobilizerState();

    boolean isReady();

    int getLinkState();

    SessionDevice getSessionDevice();

}
