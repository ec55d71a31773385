/*
 * Keeps one Bluetooth LE GATT link to a single device address, reconnects after drops and
 * exchanges length-framed command messages with it, reporting progress on the EventBus and in a
 * foreground notification. Setup runs as a chain of callbacks: connect opens GATT,
 * onConnectionStateChange starts service discovery, onServicesDiscovered writes the notification
 * descriptor, and onDescriptorWrite sends the first command. Outgoing messages go through
 * sendMessage, which stores them as the current message, and sendNextChunk writes one chunk at a
 * time, with each successful write callback pulling the next. Incoming notifications are
 * reassembled in receiveBuffer by appendReceivedData, parsed in handleReceivedBytes and acted on
 * by handleMessageResult. Delayed runnables on one Handler and two 1 ms tickers guard each step
 * with timeouts, and resetConnection clears the shared state whenever the link is lost.
 */
package ru.melritra.PandectBT.service.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.helper.Bluetooth;
import ru.melritra.PandectBT.helper.FileManager;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.NotificationUtils;
import ru.melritra.PandectBT.helper.Units;
import ru.melritra.PandectBT.helper.busEventClass.LoadUpdateServiceEvent;
import ru.melritra.PandectBT.helper.busEventClass.ReceiveDateEvent;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.Converter;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

/**
 * Runs both as a started service, where onStartCommand picks the address, and as a bound service,
 * where callers drive it through the public methods.
 */
public class BluetoothControlService extends Service {

  /**
   * Besides logging, TAG is the intent extra key that onStartCommand reads the device address
   * from.
   */
  public static final String TAG = BluetoothControlService.class.getSimpleName();
  /**
   * One id is shared by startForeground and every later showNotification call, so each status
   * change targets the same notification.
   */
  private static final int NOTIFICATION_ID = 213123;
  /**
   * When set, GATT callbacks whose device address differs are ignored; while null, every callback
   * is accepted.
   */
  private String deviceAddress;
  /**
   * connect sets CONNECTING, the GATT callback sets CONNECTED or DISCONNECTED, and resetConnection
   * forces DISCONNECTED; reconnectRunnable, disconnect, userConnect and userDisconnect branch on
   * it.
   */
  private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothGatt bluetoothGatt;
  /**
   * Fallback name for getDisplayName while no GATT object exists.
   */
  private String deviceName = "Device";
  /**
   * File whose chunks sendFileChunk sends; it is dropped on each successful connect, on file error
   * codes, and on disconnect once its index has reached the chunk count.
   */
  private UpdateFile updateFile;
  /**
   * Capacity 256 caps the frame size accepted by appendReceivedData; while a frame is being
   * collected the limit is set to that frame's length.
   */
  private ByteBuffer receiveBuffer = ByteBuffer.allocate(256);
  // -1: unknown, 0: loading, 1: normal
  private int immobilizerState = -1;
  /**
   * Milliseconds sendWithDelay sleeps before the first chunk; every assignment in this class sets
   * it to 0.
   */
  private int sendStep;
  /**
   * Each timeout ticker runs on its own single-thread executor, and onDestroy shuts both down.
   */
  private ScheduledThreadPoolExecutor messageExecutor = new ScheduledThreadPoolExecutor(1);
  private ScheduledThreadPoolExecutor bufferExecutor = new ScheduledThreadPoolExecutor(1);
  private ScheduledFuture<?> messageTimeoutTask;
  private ScheduledFuture<?> bufferTimeoutTask;
  /**
   * Both counters grow by one per 1 ms tick; with timeoutLimit 10000 a timeout fires after about
   * 10 seconds without a cancel.
   */
  private int messageTimeoutCounter;
  private int bufferTimeoutCounter;
  private int timeoutLimit = 10000;
  /**
   * Only userDisconnect sets this to false; the disconnect callback reconnects at once only while
   * it is true.
   */
  private boolean autoReconnect = true;
  /**
   * Stays null until a successful discovery; servicesTimeoutRunnable uses null to detect discovery
   * that never finished.
   */
  private List<BluetoothGattService> discoveredServices = null;

  // notification
  private NotificationUtils notificationUtils;
  /**
   * Set only after the enable value is confirmed in onDescriptorWrite; descriptorTimeoutRunnable
   * disconnects while it is still false.
   */
  private boolean notificationsEnabled;

  // write data
  private BluetoothGattCharacteristic writeCharacteristic;
  /**
   * Message whose chunks are being written; its sequence is the index of the next chunk, and it is
   * set to null once all chunks have gone out.
   */
  private Message currentMessage;
  // The last message handed to sendMessage under each command code. It outlives currentMessage, so
  // a resend request (reply code = command code with the top bit set) resends the command it answers.
  private final Message[] sentMessages = new Message[128];
  /**
   * The no-argument constructor binds it to the looper of the thread creating the service, so all
   * runnables below run there; removeCallbacksAndMessages(null) cancels every pending one at once.
   */
  private final Handler handler = new Handler();
  /**
   * Counts retries for canRetry, which allows three in a row.
   */
  private int retryCount;

  /**
   * Posted 8 s after a requested disconnect or a failed connect. If the link is idle it
   * reconnects; if it is still connected or connecting it calls disconnect, which posts this
   * runnable again, so it repeats every 8 s until the state drops.
   */
  private final Runnable reconnectRunnable = new Runnable() {
    @Override
    public void run() {
      if (connectionState != BluetoothProfile.STATE_CONNECTED
          && connectionState != BluetoothProfile.STATE_CONNECTING) {
        connect(deviceAddress);
      } else {
        disconnect();
      }
    }
  };

  /**
   * Posted 8 s after a successful connect; drops the link when discovery has not stored any
   * services by then.
   */
  private final Runnable servicesTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (discoveredServices == null) {
        BluetoothControlService.this.disconnect();
      }
    }
  };

  /**
   * Posted 3 s after the descriptor write is requested; drops the link when notifications were
   * never confirmed.
   */
  private final Runnable descriptorTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (!notificationsEnabled) {
        disconnect();
      }
    }
  };

  /**
   * Posted 60 s after each write completion or received value, so it runs only after a minute
   * without traffic. It sends something only when no message is in progress, the immobilizer state
   * is 1 and the session is logged in: a message built from the session value stored for the
   * device address followed by byte 0x01.
   */
  private final Runnable commandRetryRunnable = new Runnable() {
    @Override
    public void run() {
      if (currentMessage == null) {
        if (immobilizerState == 1 && Application.getSessionManager().isLoggedIn()) {
          String command = Application.getSessionManager().getSessionValue(Application.getSessionManager().getDeviceAddress());
          if (command != null) {
            Message message = MessageConverter.buildMessage(
                HelpMethods.DEFAULT_FILL_BYTE,
                HelpMethods.concatBytes(
                    HelpMethods.hexStringToBytes(command),
                    new byte[]{0x01}));
            BluetoothControlService.this.sendMessage(message);
          }
        }
      }
    }
  };

  private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent bleIntent) {

      // Any adapter change cancels a pending reconnect so it cannot run alongside the handling
      // below.
      BluetoothControlService.this.handler.removeCallbacks(BluetoothControlService.this.reconnectRunnable);

      // Integer.MIN_VALUE as the default means a missing extra can never match STATE_ON or
      // STATE_OFF.
      int prevState = bleIntent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
      int bleState = bleIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

      // Only a transition into STATE_ON starts a connection; intermediate states such as turning
      // on or off fall through and do nothing.
      if (prevState != BluetoothAdapter.STATE_ON && bleState == BluetoothAdapter.STATE_ON) {
        startConnection();
      } else {
        if (bleState == BluetoothAdapter.STATE_OFF) {
          showNotification(R.drawable.ic_close_octagon_outline, getDisplayName(), getResources().getString(R.string.disconnect), false);
          resetConnection();
          EventBus.getDefault().post(new ServiceUpdateEvent("gat_disconnected"));
        }
      }
    }
  };

  /**
   * When pairing with the followed device is removed, the link is torn down and no reconnect is
   * started, because resetConnection also removes every pending runnable.
   */
  private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Only ACTION_BOND_STATE_CHANGED is registered in onCreate, so this check always holds for
      // the intents this receiver gets.
      if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        if (BluetoothDevice.BOND_NONE == state) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device != null && device.getAddress() != null && device.getAddress().equalsIgnoreCase(deviceAddress)) {
            BluetoothControlService.this.handler.removeCallbacks(BluetoothControlService.this.reconnectRunnable);
            showNotification(R.drawable.ic_close_octagon_outline, getDisplayName(), getResources().getString(R.string.disconnect), false);
            resetConnection();
            EventBus.getDefault().post(new ServiceUpdateEvent("gat_disconnected"));
          }
        }
      }
    }
  };

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
      // The callback's GATT object is adopted as bluetoothGatt so later writes and reads use the
      // one the stack is reporting on.
      if (deviceAddress == null || deviceAddress.equals(gatt.getDevice().getAddress())) {
        if (!gatt.equals(bluetoothGatt)) bluetoothGatt = gatt;

        // Every pending runnable is cancelled, including reconnect and the service and descriptor
        // timeouts, before this state change arms its own.
        handler.removeCallbacksAndMessages(null);  // clear all jobs again to be sure

        Log.d(TAG, "Connect: status - " + status + ";  new Status - " + newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
          // A successful connect resets the immobilizer state and the update file, starts service
          // discovery and arms the 8 s discovery timeout.
          if (status == BluetoothGatt.GATT_SUCCESS) {
            autoReconnect = true;
            connectionState = BluetoothProfile.STATE_CONNECTED;
            immobilizerState = -1;
            deviceName = getDisplayName();

            updateFile = null;

            bluetoothGatt.discoverServices();

            handler.postDelayed(servicesTimeoutRunnable, 8000);
          } else {
            // Reaching CONNECTED with a non-success status counts as a failed attempt: the link is
            // dropped and a reconnect is tried after 8 s.
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            gatt.disconnect();

            handler.postDelayed(reconnectRunnable, 8000);
          }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          // The address is compared ignoring case here, unlike the exact match in the filter
          // above.
          if (deviceAddress != null && gatt.getDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
            immobilizerState = -1;

            if (updateFile != null) {
              // A file whose index equals its chunk count was sent completely, so it is dropped
              // and log_off is posted; a partly sent file is kept here.
              if (updateFile.getIndex() == updateFile.getChunks().size()) {
                updateFile = null;
                EventBus.getDefault().post(new ServiceUpdateEvent("log_off"));
              }
            }

            showNotification(R.drawable.ic_close_octagon_outline, getDisplayName(), getResources().getString(R.string.disconnect), false);

            resetConnection();
            EventBus.getDefault().post(new ServiceUpdateEvent("gat_disconnected"));

            // resetConnection has already closed the old GATT object, so connect opens a fresh
            // one; no reconnect follows a GATT_FAILURE status or a user disconnect.
            if (status != BluetoothGatt.GATT_FAILURE && autoReconnect) {
              BluetoothControlService.this.connect(deviceAddress);
            }
          }
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (deviceAddress == null || deviceAddress.equals(gatt.getDevice().getAddress())) {
        // Discovery finished one way or another, so its 8 s timeout is no longer needed.
        BluetoothControlService.this.handler.removeCallbacks(BluetoothControlService.this.servicesTimeoutRunnable);

        autoReconnect = true;
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Log.d(TAG, "onServicesDiscovered received: " + status);
          // fetchServices returns null unless the state is CONNECTED, so discoveredServices may
          // stay null here.
          discoveredServices = fetchServices();
          EventBus.getDefault().post(new ServiceUpdateEvent("gat_discovered"));

          // true means the descriptor write was requested and onDescriptorWrite continues the
          // setup; every other outcome falls through to disconnect.
          if (enableNotifications(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true)) {
            return;
          }
        } else {
          Log.d(TAG, "onServicesDiscovered received: " + status);
        }
        disconnect();
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
      if (deviceAddress == null || deviceAddress.equals(gatt.getDevice().getAddress())) {
        // Notifications from the device feed the same receive path as successful reads.
        onCharacteristicValue(characteristic);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
      if (deviceAddress == null || deviceAddress.equals(gatt.getDevice().getAddress())) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          onCharacteristicValue(characteristic);
        }
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (deviceAddress == null || deviceAddress.equals(gatt.getDevice().getAddress())) {
        // Each write completion cancels the idle timer, writes the next chunk of the current
        // message and rearms the 60 s idle timer; when the last chunk has gone, sendNextChunk
        // clears currentMessage instead.
        BluetoothControlService.this.handler.removeCallbacks(BluetoothControlService.this.commandRetryRunnable);
        if (status == BluetoothGatt.GATT_SUCCESS) {
          sendNextChunk(writeCharacteristic, currentMessage);
          handler.postDelayed(commandRetryRunnable, 60000);
        }
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
      if (deviceAddress == null || deviceAddress.equals(gatt.getDevice().getAddress())) {

        handler.removeCallbacksAndMessages(descriptorTimeoutRunnable);

        autoReconnect = true;
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Log.d(TAG, "SET DESCRIPTOR - " + Arrays.toString(descriptor.getValue()));
          // On a confirmed enable, setup is complete: status and events report the connection, and
          // the first command goes out with code 23 and data parsed from the hex string 0000.
          if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
            notificationsEnabled = true;
            showNotification(R.drawable.ic_car_connected_white_24dp, getDisplayName(), getResources().getString(R.string.connect), false);
            EventBus.getDefault().post(new ServiceUpdateEvent("gat_connected"));
            EventBus.getDefault().post(new ServiceUpdateEvent("com_port", 0));
            Message message = MessageConverter.buildMessage((byte) 23, HelpMethods.hexStringToBytes("0000"));
            sendMessage(message);
          } else if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
            // A confirmed disable is followed by a new attempt to enable; if the write cannot be
            // requested the link is dropped.
            if (!enableNotifications(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true)) {
              disconnect();
            }
          }
        } else {
          // A failed descriptor write drops the link and posts com_port with 257.
          disconnect();
          EventBus.getDefault().post(new ServiceUpdateEvent("com_port", 257));
        }
        Log.d(TAG, "Descriptor: status - " + status);
      }
    }
  };

  /**
   * Builds a notification that opens MainActivity when tapped and uses the same channel id that
   * createNotificationChannel creates. Only onCreate passes true, which promotes the service to
   * the foreground.
   */
  private void showNotification(int drawable, String header, String subHeader, boolean startForeground) {

    Intent intentAction = new Intent(this, MainActivity.class); // action if click

    PendingIntent pendingIntentMain = PendingIntent.getActivity(
        this, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification = notificationUtils.buildNotification(
        drawable,
        header + ": " + subHeader,
        header,
        subHeader,
        2,
        1,
        pendingIntentMain, "a11vvvasddasds");

    if (startForeground)
      startForeground(NOTIFICATION_ID, notification);
    else notificationUtils.showNotification(notification, NOTIFICATION_ID);
  }

  /**
   * Cancels the idle timer, adds non-empty data to the frame being collected and rearms the timer
   * for another 60 s.
   */
  private void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
    /*
     * Get Array bytes from sender device
     * */
    handler.removeCallbacks(commandRetryRunnable);
    byte[] value = characteristic.getValue();

    // add bytes to receive buffer
    if (value != null && value.length > 0) appendReceivedData(value);
    handler.postDelayed(commandRetryRunnable, 60000);
  }

  /**
   * Sends the next chunk of the current message
   *
   * @param characteristic Write characteristic
   * @param currentMessage Current message command
   */
  private void sendNextChunk(BluetoothGattCharacteristic characteristic, Message currentMessage) {
    int number;
    int messageSize;

    int chunkSize = 0;

    // The previous chunk's timer is cancelled first, so each chunk gets its own full timeout.
    cancelMessageTimeout();

    if (currentMessage == null)
      return;

    number = currentMessage.getSequence();
    if (number >= currentMessage.getChunkCount()) {
      // Once all chunks are out, the message is finished and no further writes follow it.
      this.currentMessage = null;
      return;
    }

    if (characteristic == null)
      return;

    messageSize = currentMessage.getChunkCount();

    // Only the last chunk is shorter; it takes whatever remains after the full chunks before it.
    if (messageSize - number - 1 == 0) {
      chunkSize = currentMessage.getRawBytes().length
          - number * Units.getInstance().maxChunkSize;

    } else {
      chunkSize = Units.getInstance().maxChunkSize;
    }

    byte[] chunk = Arrays.copyOfRange(currentMessage.getRawBytes(), number * Units.getInstance().maxChunkSize,
        number * Units.getInstance().maxChunkSize + chunkSize);

    // The sequence moves on before the write, so onCharacteristicWrite sends the following chunk;
    // the message timeout can set it back to 0.
    currentMessage.setSequence(number + 1);

    characteristic.setValue(chunk);
    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    // With no response requested, the write completion callback still paces the loop by calling
    // sendNextChunk for the next chunk.
    bluetoothGatt.writeCharacteristic(characteristic);

    Log.d(TAG, "Send command: " + HelpMethods.bytesToHexString(currentMessage.getResponseBytes()));

    // If no further sendNextChunk call cancels this ticker, startMessageTimeout sets the current
    // message's sequence back to 0 after about 10 s.
    startMessageTimeout();
  }

  /**
   * Start sending message after delay
   */
  private void sendWithDelay(BluetoothGattCharacteristic characteristic, Message message, int currentStep) {
    if (bluetoothGatt == null) {
      Log.d(TAG, "BL adapter not initialized");
      return;
    }
    try {
      message.setSequence(0);
      Thread.sleep(currentStep);
      sendNextChunk(characteristic, message);

    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the received bytes out of the buffer and handles them as a message
   *
   * @param buffer Received data buffer
   */
  private void processBufferedMessage(ByteBuffer buffer) {
    // The buffer's limit was set to the frame length in appendReceivedData, so the copy holds
    // exactly one frame; the new array is handed on, leaving the buffer free to be cleared.
    ByteBuffer copy = ByteBuffer.allocate(buffer.limit());
    copy.put(buffer.array(), 0, buffer.limit());
    byte[] msg = copy.array();
    handleReceivedBytes(msg);
  }

  /**
   * Buffer overflow check
   *
   * @param fragment Received fragment
   */
  private void checkBufferOverflow(byte[] fragment) {
    // Drops a partial frame when this fragment would pass its limit. For example, with limit 30
    // and position 25, a 10-byte fragment gives 35 > 30, so the buffer is cleared and
    // appendReceivedData then checks the fragment as the start of a new frame.
    int limit = receiveBuffer.limit();
    int count = receiveBuffer.position();
    if (count + fragment.length > limit) {
      Log.d(TAG, "Buffer clear 6");
      clearBuffer();
    }
  }

  /**
   * Writes the notification descriptor of the data characteristic
   *
   * @param enable   descriptor value
   * @param isNotify notify value
   */
  private boolean enableNotifications(byte[] enable, boolean isNotify) {
    // Finds the data service and its notify characteristic, turns on local notification routing,
    // waits one second on the calling thread, writes the descriptor and arms the 3 s descriptor
    // timeout. It returns true whenever the write was requested, even if writeDescriptor returned
    // false, leaving the timeout to drop the link; a missing service gives false, and any
    // exception disconnects and gives false.
    boolean isSuccess;
    try {

      Log.d(TAG, "Try set DESCRIPTOR - " + Arrays.toString(enable));
      BluetoothGattService service = bluetoothGatt.getService(Units.getInstance().serviceUuid);
      if (service != null) {
        BluetoothGattCharacteristic characteristic = service
            .getCharacteristic(Units.getInstance().notifyUuid);
        // A missing notify characteristic throws here inside the try and ends in the catch below.
        BluetoothGattDescriptor bdg = characteristic
            .getDescriptor(Units.getInstance().clientConfigUuid);
        if (bdg == null) {
          Log.d(TAG, "Service is null");
          return false;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, isNotify);
        Thread.sleep(1000);
        bdg.setValue(enable);

        handler.postDelayed(descriptorTimeoutRunnable, 3000);

        if (bluetoothGatt != null) {
          Log.d(TAG, "writing descriptor...");
          isSuccess = bluetoothGatt.writeDescriptor(bdg);
          if (isSuccess)
            Log.d(TAG, "descriptor written");
          return true;
        }
        return false;
      }
    } catch (Exception e) {
      disconnect();
      Log.e(TAG, e.toString());
      return false; // Exception
    }
    return false;
  }

  /**
   * Set message to current sending
   *
   * @param characteristic Write characteristic for sending
   * @param message        Current message command
   */
  private void setPendingWrite(BluetoothGattCharacteristic characteristic,
                               Message message) {
    // resetConnection passes nulls here to drop any message still being written.
    this.writeCharacteristic = characteristic;
    this.currentMessage = message;
  }

  /**
   * A non-zero status selects a recovery step by code. Some codes resend the refused command, some
   * resend a file chunk with version 1 or 2, some log out, and some drop the update file and post
   * an error. After a break the retry count is reset. A zero status resets the counters and acts
   * on the command byte.
   */
  private void handleMessageResult(Message message) {

    // The header holds the status as an unsigned 16-bit value; 0 means success and any other value
    // is an error code handled below.
    final int error = HelpMethods.bytesToUnsignedShort(message.getHeaderBytes());

    if (error != 0) {

      switch (error) {
        case 20501:
        case 20502:
          if (canRetry()) {
            this.sendStep = 0;
            // Resends the last message sent under this code. The reply code has its top bit set,
            // so masking with 0x7F finds the slot: a 0x97 reply gives 0x17, which is 23, where the
            // first command after setup was stored.
            sendMessage(sentMessages[message.getCode() & 0x7F]);
            return;
          }
          // After three retries canRetry refuses, and the break leads to the retry count reset
          // below.
          break;
        case 20503:
          if (canRetry()) {
            this.sendStep = 0;
            // This case returns in both branches; when the retry is refused, canRetry has already
            // reset the count.
            sendFileChunk(1);
          }
          return;
        case 20042:
        case 20043:
        case 20046:
        case 20047:
          // These codes clear the saved device address and log the session out, then fall through
          // to the retry count reset.
          Application.getSessionManager().clearDeviceAddress();
          Application.getSessionManager().logout();
          break;
        case 21001:
        case 21007:
        case 21009:
        case 21017:
          this.updateFile = null;
          EventBus.getDefault().post(new ServiceUpdateEvent("file_form_error"));
          return;
        case 21014:
          this.updateFile = null;
          EventBus.getDefault().post(new ServiceUpdateEvent("file_comp_error"));
          return;
        case 21016:
          // Codes 21016 and 20301 resend with mode 2 and are not limited by canRetry.
          sendFileChunk(2);
          return;
        case 20301:
          sendFileChunk(2);
          return;
        case 21018:
        case 21005:
        case 20032:
          if (!canRetry()) {
            return;
          }
          // Codes 21018, 21005 and 20032 resend with mode 1 while retries are left, and give up
          // silently once canRetry refuses.
          sendStep = 0;
          sendFileChunk(1);
          return;
        case 20007:
          if (canRetry()) {
            this.sendStep = 0;
            sendMessage(sentMessages[message.getCode() & 0x7F]);
            return;
          }
          break;
        default:
          // Unknown error codes only reset the send step.
          this.sendStep = 0;
          break;
      }

      this.retryCount = 0;
      return;
    }

    // Any successful reply ends a run of retries.
    retryCount = 0;
    sendStep = 0;

    switch (message.getCode()) {
      case (byte) 0x97:
        // The state is taken only from a reply carrying exactly one data byte; longer or empty
        // replies leave it unchanged.
        if (message.getResponseBytes().length == 1) {
          // This stores the device's single data byte as the immobilizer state: 0 loading, 1
          // normal.
          this.immobilizerState = (message.getResponseBytes())[0];
          Log.d(TAG, "Got Immobilizer state - " + this.immobilizerState);
          EventBus.getDefault().post(new ServiceUpdateEvent("dev_state"));
        }
        break;
      case (byte) 0x81:
      case (byte) 0x8D:
        // A successful reply with code 0x81 answers command code 1, the code sendFileChunk uses,
        // so each acknowledged chunk triggers another sendFileChunk with mode 0 and the transfer
        // is driven by the device's replies.
        sendFileChunk(0);
        break;
    }
  }


  /**
   * Parses received bytes into a message and posts the result to the event bus
   *
   * @param bytes All received data from devices
   */
  private void handleReceivedBytes(byte[] bytes) {
    // handleMessageResult runs before receive_message is posted, so subscribers already see the
    // state it changes, such as the immobilizer state; bytes that fail to parse are posted as
    // type_error with their hex text.
    final Message mMessage = MessageConverter.parseMessage(bytes);
    if (mMessage != null) {
      handleMessageResult(mMessage);
      EventBus.getDefault().post(new ReceiveDateEvent("receive_message", mMessage));
    } else {
      EventBus.getDefault().post(new ReceiveDateEvent("type_error", HelpMethods.bytesToHexString(bytes)));
    }

  }

  /**
   * Appends received bytes to the receive buffer and handles a complete message
   *
   * @param byteArray All received data from devices
   */
  private synchronized void appendReceivedData(byte[] byteArray) {
    Log.d(TAG, "Get Data");

    // New data stops the stale-fragment timer; it is rearmed at the end if the frame is still
    // incomplete.
    this.cancelBufferTimeout();

    checkBufferOverflow(byteArray);

    // An empty buffer means this fragment must open a new frame, so its header is checked before
    // anything is kept.
    if (receiveBuffer.position() == 0) {
      Log.d(TAG, "Get  Data - Begin");

      // A fragment shorter than frameOverhead cannot hold a header and is dropped.
      if (byteArray.length < Units.getInstance().frameOverhead) {
        Log.d(TAG, "Buffer clear 4");
        clearBuffer();
        return;
      }

      // The start marker must sit at index 0; a fragment that does not begin a frame is discarded.
      if (MessageConverter.indexOfStart(byteArray) != 0) {
        //If the start byte was not recognized, rewind and clear the receiveBuffer
        Log.d(TAG, "Buffer clear 3");
        clearBuffer();
        return;
      }

      // The length field spans the bytes from lengthOffset up to codeOffset and is read as
      // little-endian.
      byte[] lengthBytes = Arrays.copyOfRange(byteArray, Units.getInstance().lengthOffset, Units.getInstance().codeOffset);

      int messageLength;
      if (byteArray[Units.getInstance().codeOffset] > 0) {
        // The total length is the length field plus frameOverhead or uuidFrameOverhead, depending on
        // whether the byte at codeOffset is positive. For example, field bytes 0x10 0x00 give 16
        // + frameOverhead.
        messageLength = Converter.bytesToInt(lengthBytes, ByteOrder.LITTLE_ENDIAN) + Units.getInstance().frameOverhead;
      } else {
        messageLength = Converter.bytesToInt(lengthBytes, ByteOrder.LITTLE_ENDIAN) + Units.getInstance().uuidFrameOverhead;
      }

      // A frame shorter than its first fragment or larger than the 256-byte buffer is rejected.
      if (messageLength < byteArray.length || messageLength > receiveBuffer.capacity()) {
        Log.d(TAG, "Buffer clear 7");
        clearBuffer();
        return;
      }

      // Setting the limit to the frame length makes position equal to limit the completion signal
      // for this and later fragments.
      receiveBuffer.limit(messageLength);

      receiveBuffer.put(byteArray);

      // A frame that fits in one fragment is handled at once.
      if (receiveBuffer.position() == receiveBuffer.limit()) {
        processBufferedMessage(receiveBuffer);
        Log.d(TAG, "Buffer clear 2");
        clearBuffer();
        return;
      }

    } else {
      Log.d(TAG, "Get  Data - Added");
      receiveBuffer.put(byteArray);

      // checkBufferOverflow already dropped any fragment that would pass the limit, so reaching
      // the limit here means the frame is exactly complete.
      if (receiveBuffer.position() >= receiveBuffer.limit()) {
        Log.d(TAG, "Get  Message");
        processBufferedMessage(receiveBuffer);
        Log.d(TAG, "Buffer clear 5");
        clearBuffer();
        return;
      }
    }

    // An incomplete frame arms the buffer timer: with no further fragment for about 10 s, the
    // partial data is discarded.
    startBufferTimeout();
  }

  private static IntentFilter createAdapterStateFilter() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    return filter;
  }

  /**
   * Resets the receive buffer
   */
  private void clearBuffer() {
    Log.d(TAG, "Buffer cleared");
    if (receiveBuffer == null) {
      return;
    }
    receiveBuffer.rewind();
    receiveBuffer.clear();
  }

  /**
   * Reset device connect to default value
   */
  private void resetConnection() {

    handler.removeCallbacksAndMessages(null);

    immobilizerState = -1;
    connectionState = BluetoothProfile.STATE_DISCONNECTED;
    setPendingWrite(null, null);
    this.cancelBufferTimeout();
    this.cancelMessageTimeout();
    clearBuffer();

    discoveredServices = null;
    notificationsEnabled = false;

    if (bluetoothGatt != null) {
      Log.d(TAG, "close mBluetoothGatt");
      bluetoothGatt.close();
    }
    bluetoothGatt = null;
  }

  /**
   * A live GATT device gives the name; otherwise deviceName is used, and the session device's name
   * only when deviceName is null.
   */
  private String getDisplayName() {
    if (bluetoothGatt == null) {
      return (deviceName != null) ? deviceName : Application.getSessionManager().getSessionDevice().getName();
    }
    return Bluetooth.getDeviceName(bluetoothGatt.getDevice());
  }


  /***************************NOTIFICATION_TYPE****************************/
  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    if (!notificationUtils.channelExists("a11vvvasddasds")) {
      notificationUtils.deleteAllChannels();
      notificationUtils.createChannel(getResources().getString(R.string.text_notification_connect_channel), "a11vvvasddasds",
          1, false,
          ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), false, false, null, 0);
    }
  }

  /**
   * Connects to the saved or given device, or stops the service when there is no address.
   */
  private boolean startConnection() {
    if (Application.getSessionManager().isLoggedIn()) {
      deviceAddress = Application.getSessionManager().getDeviceAddress();
    }
    if (deviceAddress != null) {
      handler.removeCallbacksAndMessages(null);
      autoReconnect = true;
      this.connect(deviceAddress);
    } else {
      this.stopSelf();
    }
    return true;
  }

  /**
   * Allows three retries in a row: calls 1, 2 and 3 raise the count and return true, and the
   * fourth returns false and resets the count to 0, so the next error starts a fresh run.
   */
  private boolean canRetry() {
    if (retryCount >= 3) {
      retryCount = 0;
      return false;
    } else {
      retryCount++;
      return true;
    }

  }

  /**
   * Buffer timeout start monitoring
   */
  private void startBufferTimeout() {
    this.cancelBufferTimeout();
    bufferTimeoutTask = bufferExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        bufferTimeoutCounter++;
        if (bufferTimeoutCounter >= timeoutLimit) {
          Log.d(TAG, "Buffer clear 0");
          clearBuffer();
          bufferTimeoutCounter = 0;
          bufferTimeoutTask.cancel(false);
        }
      }
    }, 0, 1, TimeUnit.MILLISECONDS);
  }

  /**
   * Message timeout start monitoring
   */
  private void startMessageTimeout() {
    this.cancelMessageTimeout();
    messageTimeoutTask = messageExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        messageTimeoutCounter++;
        if (messageTimeoutCounter >= timeoutLimit) {
          if (currentMessage != null && writeCharacteristic != null) {
            currentMessage.setSequence(0);
          }
          messageTimeoutCounter = 0;
          messageTimeoutTask.cancel(false);
        }
      }
    }, 0, 1, TimeUnit.MILLISECONDS);
  }


  /**
   * Leaves the foreground state, removes its notification and then cancels every notification the
   * app has shown.
   */
  private void stopForegroundNotification() {
    stopForeground(true);
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  /**
   * Cancels the timer and resets its counter
   */
  private void cancelBufferTimeout() {
    if (bufferTimeoutTask != null) {
      bufferTimeoutTask.cancel(false);
      bufferTimeoutTask = null;
    }
    bufferTimeoutCounter = 0;
  }

  /**
   * Cancels the timer and resets its counter
   */
  private void cancelMessageTimeout() {
    if (messageTimeoutTask != null) {
      messageTimeoutTask.cancel(false);
      messageTimeoutTask = null;
    }
    messageTimeoutCounter = 0;
  }


  /**
   * Only asks the stack to disconnect; cleanup happens in onConnectionStateChange, which also
   * removes the 8 s reconnect posted here, so that runnable acts only when no disconnect callback
   * arrives.
   */
  public void disconnect() {
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.d(TAG, "BluetoothAdapter not initialized");
      return;
    }
    if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
      Log.d(TAG, "try disconnect");
      bluetoothGatt.disconnect();
      handler.postDelayed(reconnectRunnable, 8000);
    }
  }

  /**
   * Needs both an update file and a session value stored for this address; the message uses
   * command code 1 with the session value bytes followed by the chunk data. The resend mode is
   * passed to FileManager as is: 0 after an acknowledgement, 1 or 2 on error codes.
   */
  public void sendFileChunk(int resendMode) {
    if (updateFile != null) {
      byte[] chunk = FileManager.getCommandData(updateFile, resendMode);
      String serviceCode = Application.getSessionManager().getSessionValue(deviceAddress);
      if (chunk != null && serviceCode != null) {
        Message message = MessageConverter.buildMessage(
            (byte) 1,
            HelpMethods.concatBytes(
                HelpMethods.hexStringToBytes(serviceCode),
                chunk));
        sendMessage(message);
      }
    }
  }

  /**
   * Returns without effect when there is no adapter, no address or the adapter is off. Otherwise
   * it closes any previous GATT object, marks the state CONNECTING and opens a direct connection,
   * because autoConnect is false, and the result arrives in onConnectionStateChange.
   */
  public void connect(String address) {
    if (bluetoothAdapter == null || address == null) {
      return;
    }
    if (!bluetoothAdapter.isEnabled()) {
      Log.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return;
    }
    deviceAddress = address;
    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    if (device == null) {
      Log.d(TAG, "Device not found.  Unable to connect.");
      return;
    }
    deviceName = Bluetooth.getDeviceName(device);
    try {
      Log.d(TAG, "connecttry mBluetoothGatt close");
      if (bluetoothGatt != null)
        bluetoothGatt.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    showNotification(R.drawable.ic_close_octagon_outline, getDisplayName(), getResources().getString(R.string.disconnect), false);
    // We want to directly connect to the device, so we are setting the autoConnect
    // parameter to false.
    Log.d(TAG, "Trying to create new connection.");
    connectionState = BluetoothProfile.STATE_CONNECTING;
    bluetoothGatt = device.connectGatt(getApplicationContext(), false, gattCallback);
    EventBus.getDefault().post(new ServiceUpdateEvent("try_connect"));
  }


  /**
   * Sends only when GATT is open and both the notify and write characteristics appear among its
   * services. The new message replaces currentMessage, so a message still being written is
   * abandoned, and it is stored in sentMessages under its code with the top bit masked, ready for
   * a resend.
   */
  public void sendMessage(Message message) {
    if (bluetoothGatt == null) {
      return;
    }
    if (message == null) {
      return;
    }
    BluetoothGattCharacteristic notifyCharacteristic = Bluetooth.findCharacteristic(bluetoothGatt.getServices(), Units.notifyUuid);
    BluetoothGattCharacteristic writeCharacteristic = Bluetooth.findCharacteristic(bluetoothGatt.getServices(), Units.getInstance().writeUuid);

    if (notifyCharacteristic != null && writeCharacteristic != null) {

      // Set up message to send later
      setPendingWrite(writeCharacteristic, message);
      sentMessages[message.getCode() & 0x7F] = message;
      EventBus.getDefault().post(new ReceiveDateEvent("send_message", message));
      this.sendWithDelay(this.writeCharacteristic, message, sendStep);
    }
  }


  /**
   * Only stores the file and resets its index to 0; sending starts later, for example when a reply
   * with code 0x81 or 0x8D triggers sendFileChunk.
   */
  public void setUpdateFile(UpdateFile updateFile) {
    this.updateFile = updateFile;
    if (updateFile != null) updateFile.setIndex(0);
  }

  public BluetoothDevice getConnectedDevice() {
    return bluetoothGatt == null ? null : bluetoothGatt.getDevice();
  }

  public int getConnectionState() {
    return connectionState;
  }

  public List<BluetoothGattService> getDiscoveredServices() {
    return discoveredServices;
  }

  /**
   * Returns null unless a GATT object exists and the state is CONNECTED.
   */
  public List<BluetoothGattService> fetchServices() {
    return bluetoothGatt != null && connectionState == BluetoothProfile.STATE_CONNECTED
        ? bluetoothGatt.getServices() : null;
  }

  public UpdateFile getUpdateFile() {
    return updateFile;
  }

  public int getImmobilizerState() {
    return immobilizerState;
  }

  public boolean isNotificationsEnabled() {
    return notificationsEnabled;
  }

  public boolean isInLoadingMode() {
    return immobilizerState == 0;
  }

  public boolean isInNormalMode() {
    return immobilizerState == 1;
  }

  /**
   * Re-enables automatic reconnect and cancels pending runnables, but only starts a new connection
   * when the state is DISCONNECTED.
   */
  public void userConnect() {
    autoReconnect = true;

    handler.removeCallbacksAndMessages(null);

    Log.d(TAG, "userConnect");
    if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
      connect(deviceAddress);
  }

  /**
   * With autoReconnect false, the disconnect callback tears the link down without reconnecting.
   */
  public void userDisconnect() {
    autoReconnect = false;
    if (connectionState == BluetoothProfile.STATE_CONNECTED ||
        connectionState == BluetoothProfile.STATE_CONNECTING) {
      disconnect();
    }
  }

  //binder
  @Override
  public IBinder onBind(Intent intent) {
    return new BluetoothServiceBinder(this); //In the binding to the Activity of the return value will be the instance BluetoothServiceBinder
  }

  /**
   * Channel creation comes before the first notification, and startForeground with the
   * disconnected status is shown as soon as the service is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    EventBus.getDefault().register(BluetoothControlService.this);
    Application.getSettingManager();
    notificationUtils = new NotificationUtils(getApplicationContext());

    createNotificationChannel();

    registerReceiver(adapterStateReceiver, createAdapterStateFilter());

    registerReceiver(bondStateReceiver,
        new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    showNotification(R.drawable.ic_close_octagon_outline, getDisplayName(), getResources().getString(R.string.disconnect), true);
  }

  @Override
  public void onDestroy() {
    // The finally block runs even if unregistering fails, so foreground state, GATT reference and
    // both executors are released in every case.
    super.onDestroy();
    try {
      EventBus.getDefault().unregister(this);
      unregisterReceiver(adapterStateReceiver);
      unregisterReceiver(bondStateReceiver);
      resetConnection();
      Log.d(TAG, "Destroy Service");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      stopForegroundNotification();
      bluetoothGatt = null;
      messageExecutor.shutdownNow();
      bufferExecutor.shutdownNow();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The address arrives as an intent extra keyed by TAG; a logged-in session's saved address
    // takes priority over it.
    final String address = intent != null ? intent.getStringExtra(TAG) : null;
    deviceAddress = Application.getSessionManager().isLoggedIn() ? Application.getSessionManager().getDeviceAddress() : address;
    startConnection();

    // START_NOT_STICKY asks the system not to recreate the service after it is killed.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

  /*BUS TRANSFER DATA*/

  @Subscribe
  public void receiveTelemetry(LoadUpdateServiceEvent event) {
    // Unlike setUpdateFile, this keeps the file's current index; the file event is posted again
    // together with the manufacture data.
    if (event.getUpdateFile() != null) {
      this.updateFile = event.getUpdateFile();
      EventBus.getDefault().post(new ServiceUpdateEvent("file", this.updateFile, event.getManufactureData()));
    }
  }

}
