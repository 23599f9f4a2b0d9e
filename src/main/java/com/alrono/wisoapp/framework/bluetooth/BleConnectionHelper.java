/*
 * An Android bound service that keeps GATT connections to several Bluetooth LE devices, keyed by
 * address, and sends their reads, writes, notification enables, disconnects and closes one at a
 * time through a single static FIFO queue. connect opens a GATT with gattCallback. After
 * startDiscoverService, onServicesDiscovered records the wanted characteristics and queues their
 * first reads and notification enables. QueueNext issues one operation and sets busy; the write
 * callbacks clear busy and call it again, and startQueue arms a 3-second watchdog when a reply
 * never comes. For over-the-air updates, prepareUpdateFirmware loads an image, and
 * startProgramming writes its header and starts a 40 ms timer that sends one 18-byte block per
 * tick until finishFirmwareUpdate reports the result. initialize must supply the device manager
 * before any callback arrives.
 */
package com.alrono.wisoapp.framework.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.DataRecord;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.DialogEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.directau.fyndralert.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;

/**
 * The connection map, the queue and its busy flag are static and shared by every instance, while
 * the firmware-update fields belong to each instance.
 */
public class BleConnectionHelper extends Service {


   /**
    * Keyed by device address. Each entry holds the GATT handle and the characteristics kept for
    * it, keyed by UUID string. connect creates entries; CLOSE_CONNECTION, deleteBluetoothGatt and
    * the close methods remove them.
    */
   private static Map<String, GattConnection> gattConnections = new HashMap<>();
   /**
    * Pending operations for all devices. QueueNext issues only the head, and only the write and
    * descriptor callbacks or the watchdog let the next one through.
    */
   private static Queue<GattOperation> operationQueue = new LinkedList<GattOperation>();
   /**
    * A snapshot of the queue size taken by startQueue while the queue is busy. It is replaced only
    * when it is zero or still equals the current size.
    */
   private static int pendingCount;
   /**
    * Set when a request is issued and cleared by its write or descriptor callback, by QueueNext on
    * an empty queue, or by the watchdog. It is volatile because GATT callbacks and main-looper
    * runnables both touch it.
    */
   private static volatile boolean busy;
   public static String cachedName;
   public static String cachedAddress;
   /**
    * Returned from onBind so that clients in the same process can reach this instance through
    * getService.
    */
   private final IBinder binder = new LocalBinder();
   private BleDeviceManager deviceManager;
   private BluetoothManager bluetoothManager;
   private BluetoothAdapter bluetoothAdapter;
   /**
    * While true, startQueue neither drains the queue nor arms the watchdog, and key and sensor
    * notifications are neither acknowledged nor raised.
    */
   private volatile boolean firmwareUpdating = false;
   /**
    * The no-argument Handler binds to the looper of the thread that builds the service, which for
    * an Android service is the main thread.
    */
   private Handler waitHandler = new Handler();
   /**
    * Shared by the acknowledge, notification and end-write retries of every device. A success of
    * any of them resets it.
    */
   private int writeRetryCount;
   private int readRetryCount;
   private Handler mainHandler;
   /**
    * The device being updated. While it is non-null, a disconnect of that device ends the update.
    * finishFirmwareUpdate clears it, so a second call does nothing.
    */
   private BluetoothGatt updatingGatt = null;
   /**
    * The OAD control characteristic receives the 12-byte image header. The data characteristic
    * receives the 18-byte blocks.
    */
   private BluetoothGattCharacteristic otaControlCharacteristic = null;
   private BluetoothGattCharacteristic otaDataCharacteristic = null;
   /**
    * Held from startProgramming until finishFirmwareUpdate, so the timer keeps sending blocks
    * while the screen is off.
    */
   private PowerManager.WakeLock wakeLock = null;

   /**
    * 256 * 1024 = 262144 bytes. It holds the whole loaded image, and blocks are copied from it by
    * byte offset.
    */
   private final byte[] firmwareImage = new byte[256 * 1024];
   /**
    * Two bytes of block index, low byte first, followed by 16 image bytes.
    */
   private final byte[] blockBuffer = new byte[18];
   /**
    * Filled by loadFirmwareFile from bytes 4 to 11 of the image. startProgramming sends it to the
    * device.
    */
   private DataRecord firmwareHeader = new DataRecord();
   private DataRecord remoteHeader = new DataRecord();
   /**
    * The timer runs ProgressTask every 40 ms. Cancelling both the timer and the task in
    * finishFirmwareUpdate stops the transfer.
    */
   private Timer progressTimer = null;
   private FirmwareProgress transferProgress = new FirmwareProgress();
   private TimerTask progressTask = null;

   /**
    * Every callback hands the event to deviceManager and, where the event answers a queued
    * request, moves the queue on.
    */
   private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

      @Override
      public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
         super.onReadRemoteRssi(gatt, rssi, status);

         deviceManager.onReadRemoteRssi(gatt, rssi, status);

         // The RSSI read is issued outside the queue. startQueue therefore runs the next operation
         // only if no queued request is in flight, and otherwise arms the watchdog.
         startQueue();
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
         if (status == BluetoothGatt.GATT_SUCCESS) {
            // The entry was created in connect before the GATT handle existed, so discovery fills
            // the same connection object.
            GattConnection connection = gattConnections.get(gatt.getDevice().getAddress());
            // A UUID found in more than one service is handled only once: the first occurrence
            // wins.
            Map<String, BluetoothGattCharacteristic> tmpCharacteristics = new HashMap<>();

            if (gatt.getServices() != null) {
               for (BluetoothGattService service : gatt.getServices()) {
                  if (service.getCharacteristics() != null) {
                     for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {

                        if (tmpCharacteristics.get(chara.getUuid().toString()) == null) {
                           tmpCharacteristics.put(chara.getUuid().toString(), chara);
                           int charaProp = chara.getProperties();
                           // Lookups use an empty default here, so a UUID with no registered name
                           // never matches these names. The read for a characteristic is queued
                           // before its notification enable.
                           if (isReadable(charaProp)) {
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("Push key")) {
                                 enqueueOperation(chara, gatt, GattOperation.READ_CHARACTERISTIC);
                              }
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("Wiso key")) {
                                 enqueueOperation(chara, gatt, GattOperation.READ_CHARACTERISTIC);
                              }
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("Battery information")) {
                                 enqueueOperation(chara, gatt, GattOperation.READ_CHARACTERISTIC);
                              }
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("Device name")) {
                                 enqueueOperation(chara, gatt, GattOperation.READ_CHARACTERISTIC);
                              }
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("G Sensor")) {
                                 enqueueOperation(chara, gatt, GattOperation.READ_CHARACTERISTIC);
                              }
                              // These lookups fall back to the raw UUID string. A UUID with no
                              // registered name can therefore still match the
                              // wisoKeyAltUuid value.
                              if (GattUuid.lookup(chara.getUuid().toString(),chara.getUuid().toString()).equals("device information") ||
                                  GattUuid.lookup(chara.getUuid().toString(),chara.getUuid().toString()).equals("firmware revision") ||
                                  GattUuid.lookup(chara.getUuid().toString(),chara.getUuid().toString()).equals(GattUuid.wisoKeyAltUuid)) {
                                 // These are only stored, so that readCharacteristic,
                                 // readFirmRevision and getPressureHistory can later find them by
                                 // UUID.
                                 connection.characteristics.put(chara.getUuid().toString(), chara);
                              }
                           }
                           // Notifiable key, battery and sensor characteristics are stored and get
                           // a queued notification enable, which writes the client configuration
                           // descriptor and finishes in onDescriptorWrite.
                           if (isNotifiable(charaProp)) {
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("Push key")) {
                                 connection.characteristics.put(chara.getUuid().toString(), chara);
                                 enqueueOperation(chara, gatt, GattOperation.ENABLE_NOTIFICATION);
                              }
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("Wiso key")) {
                                 connection.characteristics.put(chara.getUuid().toString(), chara);
                                 enqueueOperation(chara, gatt, GattOperation.ENABLE_NOTIFICATION);
                              }
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("Battery information")) {
                                 connection.characteristics.put(chara.getUuid().toString(), chara);
                                 enqueueOperation(chara, gatt, GattOperation.ENABLE_NOTIFICATION);
                              }
                              if (GattUuid.lookup(chara.getUuid().toString(),"").equals("G Sensor")) {
                                 connection.characteristics.put(chara.getUuid().toString(), chara);
                                 enqueueOperation(chara, gatt, GattOperation.ENABLE_NOTIFICATION);
                              }
                              // The OAD pair is stored without enabling notifications. Control
                              // notifications are enabled later by the READ_FIRMWARE_REVISION
                              // step.
                              if( GattUuid.lookup(chara.getUuid().toString(),"").equals("Oad ffc1")) {
                                 connection.characteristics.put(chara.getUuid().toString(),chara);
                              }
                              if( GattUuid.lookup(chara.getUuid().toString(),"").equals("Oad ffc2")) {
                                 connection.characteristics.put(chara.getUuid().toString(),chara);
                              }
                           }
                        }
                     }
                  }
               }
            }

            // Queued after all reads and notification enables, when the device has OAD control.
            // Running it enables OAD control notifications and then queues the two header writes.
            if (connection.characteristics.get(GattUuid.oadFfc1Uuid) != null) {
               enqueueOperation(connection.characteristics.get(GattUuid.oadFfc1Uuid), gatt, GattOperation.READ_FIRMWARE_REVISION);
            }
            // The sensitivity write is queued last, and only if a G-sensor characteristic was
            // stored above.
            setGsensorSensitivity(gatt.getDevice().getAddress());

            tmpCharacteristics.clear();
            // Everything above was only queued. This call issues the first operation, or arms the
            // watchdog if another device's request is still in flight.
            startQueue();
         } else {

            // A failed discovery is answered with a queued disconnect, not an immediate one.
            disconnect(gatt.getDevice().getAddress());
         }
      }


      @Override
      public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
         if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Operations left over from an earlier connection of the same address are dropped
            // before the manager is told, except queued closes.
            removeQueuedOperations(gatt);
            deviceManager.onConnectionStageChange(gatt, status, newState);


         } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (updatingGatt != null && gatt.getDevice().getAddress().equals(updatingGatt.getDevice().getAddress())) {
               // finishFirmwareUpdate reports success only if every block was already sent.
               // Otherwise it reports failure and closes the handle a second later.
               finishFirmwareUpdate();
            }
            removeQueuedOperations(gatt);

            deviceManager.onConnectionStageChange(gatt, status, newState);

            // QueueNext is called directly because the request in flight for this device will
            // never get a callback. The removal above has already dropped its other queued
            // operations.
            QueueNext();
         }
      }


      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
         deviceManager.onCharacteristicRead(gatt, characteristic, status);
         // busy is not cleared here. QueueNext sets it again when it polls an operation, and
         // clears it when the queue is empty.
         QueueNext();
      }

      // The matches are collected first and removed afterwards, because removing from the
      // LinkedList while iterating it would throw ConcurrentModificationException.
      // CLOSE_CONNECTION entries stay, so a close requested before the state change still runs.
      private void removeQueuedOperations(BluetoothGatt gatt) {
         List<GattOperation> itemsToRemove = new ArrayList<GattOperation>();
         if (operationQueue != null) {
            for (GattOperation itemToRemove : operationQueue) {
               if (itemToRemove.gatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                  itemsToRemove.add(itemToRemove);
               }
            }
         }
         if (itemsToRemove != null) {
            for (GattOperation itemToRemove : itemsToRemove) {
               if (itemToRemove.operationType != GattOperation.CLOSE_CONNECTION) {
                  operationQueue.remove(itemToRemove);
               }
            }
         }
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
         // A sensor, push-key or whistle-key notification queues a 0xf0 acknowledgement to the
         // same characteristic and raises an emergency of the matching type, but only when no
         // update is running. A battery notification is acknowledged even during an update.
         if (GattUuid.lookup(characteristic.getUuid().toString(),"").equals("G Sensor")){
            if(!firmwareUpdating){
               enqueueOperation(characteristic, gatt, GattOperation.WRITE_ACKNOWLEDGE);
               notifyEmergency(gatt, characteristic, "gsensor");
            }
         } else if(GattUuid.lookup(characteristic.getUuid().toString(),"").equals("Push key")){
            if(!firmwareUpdating){
               enqueueOperation(characteristic, gatt, GattOperation.WRITE_ACKNOWLEDGE);
               notifyEmergency(gatt, characteristic, "button");
            }
         } else if(GattUuid.lookup(characteristic.getUuid().toString(),"").equals("Wiso key")){
            if(!firmwareUpdating){
               enqueueOperation(characteristic, gatt, GattOperation.WRITE_ACKNOWLEDGE);

               notifyEmergency(gatt, characteristic, "whistle");
               // Only a device whose stored name is exactly "SafSmart Whistle" also gets a read of
               // the key characteristic and of the alternate key characteristic queued.
               if (deviceManager.getDevice(gatt.getDevice().getAddress()).deviceName != null
                     && "SafSmart Whistle".equals(deviceManager.getDevice(gatt.getDevice().getAddress()).deviceName)) {
                  readCharacteristic(gatt.getDevice().getAddress(), GattUuid.wisoKeyUuid);
                  getPressureHistory(gatt.getDevice().getAddress());
               }
            }
         } else if(GattUuid.lookup(characteristic.getUuid().toString(),"").equals("Battery information")){
            enqueueOperation(characteristic, gatt, GattOperation.WRITE_ACKNOWLEDGE);
         }


         // A notification is not a reply to a queued request, so it leaves the busy flag alone.
         deviceManager.onCharacteristicChanged(gatt, characteristic);
      }


      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
         // Clearing busy before QueueNext matters for the watchdog: a runnable that fires later
         // finds busy set only if a newer request is still outstanding.
         busy = false;
         deviceManager.onCharacteristicWrite(gatt, characteristic, status);
         QueueNext();
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
         // This completes a notification enable from setNotificationEnabled.
         busy = false;
         QueueNext();
      }

   };

   /**
    * Sends the alarm to the state manager when MainActivity is visible, and otherwise opens
    * MainActivity through an emergency intent.
    */
   private void notifyEmergency(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String type) {
      String.valueOf(characteristic.getValue()[0]);

      if (MainActivity.isActivityVisible()) {
         AppFramework.getStateManager().deviceCallEmergency(gatt.getDevice().getAddress(), type);
      } else {
         startEmergencyActivity(gatt.getDevice().getAddress(), type);
      }
      // This issues the acknowledgement queued just before this call, or arms the watchdog if
      // another request is in flight.
      startQueue();
   }

   /**
    * One queued request. Which fields matter depends on operationType: writeValue for
    * WRITE_FIRMWARE_HEADER, writeBytes for the sensitivity write, and no characteristic for close
    * and disconnect.
    */
   private class GattOperation {
      public static final int WRITE_ACKNOWLEDGE = 0;
      public static final int ENABLE_NOTIFICATION = 1;
      public static final int READ_CHARACTERISTIC = 2;
      public static final int CLOSE_CONNECTION = 3;
      public static final int DISCONNECT_CONNECTION = 5;
      public static final int WRITE_END_CHARACTERISTIC = 6;
      public static final int READ_FIRMWARE_REVISION = 8;
      public static final int WRITE_FIRMWARE_HEADER = 9;
      public static final int WRITE_GSENSOR_SENS_CHARACTERISTIC = 10;

      public byte[] writeBytes;
      public BluetoothGattCharacteristic characteristic;
      public BluetoothGatt gatt;
      public byte writeValue;
      public int operationType;

      private GattOperation(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, int operation) {
         operationType = operation;
         this.characteristic = characteristic;
         this.gatt = gatt;
      }
   }

   /**
    * The activity is started from a non-activity context, which Android allows only with
    * FLAG_ACTIVITY_NEW_TASK. The address and trigger type travel as extras.
    */
   private void startEmergencyActivity(String address, String type) {
      Bundle bundle = new Bundle();
      bundle.putString("device_mac_address", address);
      bundle.putString("trigger", type);

      Intent intent = new Intent(AppFramework.getContext(), MainActivity.class);
      intent.putExtras(bundle);
      intent.setAction("com.alrono.wiso.background.call.EMERGENCY");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      AppFramework.getContext().startActivity(intent);
   }


   private void logMessage(String message) {
   }

   /**
    * Returns false when the system has no BluetoothManager or no adapter. Otherwise it keeps the
    * manager and adapter for connect and disconnect. deviceManager is set before those checks,
    * even when they fail.
    */
   public boolean initialize(BleDeviceManager deviceManager) {
      this.deviceManager = deviceManager;

      if (bluetoothManager == null) {
         bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
         if (bluetoothManager == null) {
            return false;
         }
      }

      bluetoothAdapter = bluetoothManager.getAdapter();
      if (bluetoothAdapter == null) {
         return false;
      }

      return true;

   }

   private boolean isReadable(int properties) {
      return ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0);
   }

   /**
    * Returns false for a null characteristic or a rejected request. No callback follows a
    * rejection, so QueueNext re-queues the read itself.
    */
   private boolean readCharacteristicSafely(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      boolean result = false;
      if (characteristic != null) {
         if (!gatt.readCharacteristic(characteristic)) {
            logMessage("readCharacteristic failed:" + characteristic.getUuid().toString() + "   [ " + gatt.getDevice().getAddress() + " ]");
         } else {
            result = true;
         }
      }
      return result;
   }

   /**
    * Like isReadable, this tests a single property bit. Anything other than zero after the mask
    * means the property is present.
    */
   private boolean isNotifiable(int properties) {
      return ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
   }

   /**
    * On failure the operation is queued again and the queue's watchdog started, in addition to
    * returning false. QueueNext also re-enqueues on false, so a failure can leave two copies queued.
    */
   private boolean enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
      boolean result = true;
      if (!setNotificationEnabled(gatt, characteristic, enable)) {
         enqueueOperation(characteristic, gatt, GattOperation.ENABLE_NOTIFICATION);
         startQueue();
         logMessage("Sensor notification failed: " + characteristic.getUuid().toString());
         result = false;
      }

      return result;
   }

   /**
    * Turns on local delivery, then writes the client configuration descriptor. The result is true
    * only if all three steps succeed, and a characteristic without that descriptor gives false.
    */
   private boolean setNotificationEnabled(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
      boolean result = false;
      if (GattUuid.lookup(characteristic.getUuid().toString(),"").equals("G Sensor")){
         Log.d("thewiso","notify G_SENSOR");
      }
      if (gatt.setCharacteristicNotification(characteristic, enable)) {
         BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuid.clientConfigDescriptorUuid);
         if (descriptor != null) {
            if (enable) {
               result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
               result = descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (result) {
               result = gatt.writeDescriptor(descriptor);
            }
         }
      }
      return result;
   }

   /**
    * A partial wake lock keeps the CPU running. Only one is created while the field holds one, and
    * it is acquired with no timeout until releaseWakeLock.
    */
   private void acquireWakeLock() {
      if (wakeLock == null) {
         PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
         int flag = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
         wakeLock = pm.newWakeLock(flag, "PostLocationService");
         if (wakeLock != null) {
            wakeLock.acquire();
         }
      }
   }

   /**
    * Exceptions from release, for example when the lock is no longer held, are swallowed. The
    * field is cleared either way, so the next acquire creates a new lock.
    */
   private void releaseWakeLock() {
      if (wakeLock != null) {
         try {
            wakeLock.release();
         } catch (Throwable th) {
            // ignored
         }
         wakeLock = null;
      }
   }

   /**
    * Reads the image, up to 256 KiB, until the stream ends, from the app assets or from a file
    * path. Returns false only when opening or reading throws.
    */
   private boolean loadFirmwareFile(String filePath, boolean assets) {
      boolean result = false;
      InputStream fs = null;

      try {
         if (assets) {
            fs = getAssets().open(filePath);
         } else {
            File file = new File(filePath);
            fs = new FileInputStream(file);
         }
         int total = 0;
         // Each read appends at total. The loop stops when the buffer is full or read returns -1
         // or 0. For example, a 100000-byte image read in 8192-byte chunks ends with total =
         // 100000 and the rest of the buffer left as it was.
         for (int n; total < firmwareImage.length && (n = fs.read(firmwareImage, total, firmwareImage.length - total)) > 0; ) {
            total += n;
         }
         fs.close();
      } catch (IOException e) {
         return result;
      }

      // Type comes from bytes 4 and 5 and length from bytes 6 and 7. Length counts 4-byte words:
      // reset makes length / 4 blocks of 16 bytes, so a length of 16384 gives 4096 blocks, or
      // 65536 bytes.
      firmwareHeader.type = Utils.buildUint16(firmwareImage[5], firmwareImage[4]);
      firmwareHeader.length = Utils.buildUint16(firmwareImage[7], firmwareImage[6]);
      // The lowest bit of type selects image 'B' when set and 'A' when clear.
      firmwareHeader.flag = ((firmwareHeader.type & 1) == 1) ? 'B' : 'A';
      System.arraycopy(firmwareImage, 8, firmwareHeader.reserved, 0, 4);

      if (firmwareHeader.flag != remoteHeader.flag) {
      }
      // This posts only if elapsedMs already holds at least 1000 and an update handle is set.
      reportProgress();
      return true;
   }

   /**
    * Stops the timer and reports the result. It may run on the timer thread (from
    * sendNextFirmwareBlock) or on the GATT callback thread (from a disconnect), so both methods
    * are synchronized and a block is never sent after the handles are cleared.
    */
   private synchronized void finishFirmwareUpdate() {
      // Cleared first so that startQueue and the notification handling stop treating the device as
      // updating.
      firmwareUpdating = false;
      if (updatingGatt != null) {
         if (progressTimer != null) {
            // cancel ends the timer thread and purge drops the cancelled task. The timer field
            // itself keeps the dead Timer until startProgramming replaces it.
            progressTimer.cancel();
            progressTimer.purge();
         }
         if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
         }

         otaControlCharacteristic = null;
         otaDataCharacteristic = null;

         DialogEvent dialogEvent;
         String deviceName;
         String address= updatingGatt.getDevice().getAddress();
         deviceName = deviceManager.getDevice(address).deviceName;
         // Success needs every block sent: for example, 4096 of 4096. A disconnect after 2000 of
         // 4096, or finishing before any block, takes the failure branch.
         if(transferProgress.blockIndex != 0 && transferProgress.blockIndex == transferProgress.blockCount) {
            dialogEvent = new DialogEvent(deviceName, 101, "101", DialogEvent.TYPE_UPDATE_END);
            dialogEvent.description = getString(R.string.str_oad_update_successful);
            dialogEvent.positiveButton = getString(R.string.str_ok);
            EventBus.getDefault().post(dialogEvent);
            showOadResult(true);
         }else{
            final String deviceAddress = updatingGatt.getDevice().getAddress();
            dialogEvent = new DialogEvent(deviceName, -1, "-1", DialogEvent.TYPE_UPDATE_END);
            dialogEvent.description = getString(R.string.str_oad_update_fail);
            dialogEvent.positiveButton = getString(R.string.str_ok);

            // On failure, the GATT handle is closed and its map entry dropped one second later on
            // the main looper, after the dialog event is posted.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
               @Override
               public void run() {
                  if (gattConnections.get(deviceAddress) != null && gattConnections.get(deviceAddress).gatt != null) {
                     gattConnections.get(deviceAddress).gatt.close();
                  }
                  deleteBluetoothGatt(deviceAddress);
               }
            },1000);

            EventBus.getDefault().post(dialogEvent);
            showOadResult(false);
         }

         // Clearing updatingGatt last means a later disconnect callback, or a second call, finds
         // nothing to finish.
         releaseWakeLock();
         deviceManager.onUpdateFirmwareEnd("");
         updatingGatt = null;
      }
   }

   /**
    * The notification enable on the control characteristic is issued at once rather than queued.
    * The two single-byte writes, 0 and then 1, are queued only if it succeeds. On failure,
    * enableNotifications has already re-queued the enable.
    */
   private void enqueueFirmwareHeader(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      if (enableNotifications(gatt, characteristic, true)) {
         enqueueWriteValue(characteristic, gatt, (byte) 0, GattOperation.WRITE_FIRMWARE_HEADER);
         enqueueWriteValue(characteristic, gatt, (byte) 1, GattOperation.WRITE_FIRMWARE_HEADER);
      }
   }

   /**
    * Runs on the timer thread once per tick. Block 3, for example, sends bytes 0x03 0x00 followed
    * by image bytes 48 to 63. A rejected write leaves index and offset unchanged, so the same
    * block is tried again on the next tick.
    */
   private synchronized void sendNextFirmwareBlock() {
      if (otaDataCharacteristic != null && transferProgress.blockIndex < transferProgress.blockCount) {
         firmwareUpdating = true;
         blockBuffer[0] = Utils.loUint16(transferProgress.blockIndex);
         blockBuffer[1] = Utils.hiUint16(transferProgress.blockIndex);
         System.arraycopy(firmwareImage, transferProgress.offset, blockBuffer, 2, 16);
         otaDataCharacteristic.setValue(blockBuffer);
         if (writeCharacteristic(updatingGatt, otaDataCharacteristic)) {
            transferProgress.blockIndex++;
            transferProgress.offset += 16;
         } else if (updatingGatt == null) {
            firmwareUpdating = false;
         }
      } else {
         firmwareUpdating = false;
      }
      // Elapsed time is counted as 40 ms per call rather than measured, so it tracks ticks, not
      // the real clock.
      transferProgress.elapsedMs += (40L);
      // The transfer ends when every block has been sent, when there is no data characteristic, or
      // when the handle is gone. It then reports once more and finishes.
      if (!firmwareUpdating) {
         reportProgress();
         finishFirmwareUpdate();
      }
   }

   /**
    * Posts the end-of-update command event five seconds later on the main looper, with request
    * code 1007 and the success or failure text.
    */
   private void showOadResult(final boolean isUpdateOk){
       new Handler(getMainLooper()).postDelayed(new Runnable() {
           @Override
           public void run() {
               CommandEvent event = new CommandEvent<>(CommandEvent.EventType.ISSUE_END_UPDATE_FIRMWARE_NOTIFICATION);
               event.requestCode = 1007;
               event.description = isUpdateOk ? getString(R.string.str_oad_update_successful)
                       :getString(R.string.str_oad_update_fail);
               EventBus.getDefault().post(event);
           }
       },5000);

   }

   /**
    * Example: elapsedMs 10000 gives 10 s. With offset 40960 the rate is 4096 bytes per second.
    * Length 16384 means 65536 bytes in all, so the estimate is 65536 / 40960 * 10 = 16 s and 6 s
    * remain, shown as "00:06". The percentage is 2560 * 100 / 4096 = 62.
    */
   private void reportProgress() {
      int elapsed = transferProgress.elapsedMs / 1000;

      if (elapsed > 0) {
         String text;
         int bps = transferProgress.offset / elapsed;
         int total = (int) ((float) (firmwareHeader.length * 4) / transferProgress.offset * elapsed);
         int remain = total - elapsed;
         text = String.format("Time: %d / %d sec", elapsed, total);
         text += String.format("    Bytes: %d (%d/sec)", transferProgress.offset, bps);

         // Pads each part to two digits: 75 seconds left become "01:15".
         String remain_sec = remain % 60 < 10 ? "0" + String.valueOf(remain % 60) : String.valueOf(remain % 60);
         String remain_min = remain / 60 < 10 ? "0" + String.valueOf(remain / 60) : String.valueOf(remain / 60);
         if (updatingGatt != null) {
            remain_min += ":" + remain_sec;
            String deviceName = deviceManager.getDevice(updatingGatt.getDevice().getAddress()).deviceName;
            EventBus.getDefault().post(new DialogEvent(deviceName, transferProgress.blockIndex * 100 / transferProgress.blockCount, remain_min, DialogEvent.TYPE_UPDATING_PROGRESS));
         }


      }

   }


   /**
    * Polls the head and sets busy before issuing it. An operation whose device has left the map is
    * skipped by a recursive call. Returns true when an operation was dispatched, even if its
    * request then failed, and false when nothing was.
    */
   public synchronized boolean QueueNext() {
      if (!operationQueue.isEmpty()) {
         busy = true;
         GattOperation operation = operationQueue.poll();

         if (operation == null) {
            return false;
         }

         if (operation.gatt.getDevice() != null && gattConnections.get(operation.gatt.getDevice().getAddress()) != null) {
            switch (operation.operationType) {
               case GattOperation.WRITE_ACKNOWLEDGE:
                  // Up to two retries, each queued at the tail, and then the device is
                  // disconnected. writeRetryCount is shared by the acknowledge, notification and
                  // end-write cases and is reset by any success. A rejected request gets no
                  // callback, so each retry starts the queue's watchdog.
                  if (!writeCharacteristic(operation.gatt, operation.characteristic, (byte) 0xf0)) {
                     if (writeRetryCount < 2) {
                        writeRetryCount++;
                        enqueueOperation(operation.characteristic, operation.gatt, GattOperation.WRITE_ACKNOWLEDGE);
                        startQueue();
                     } else {
                        writeRetryCount = 0;
                        disconnect(operation.gatt.getDevice().getAddress());
                     }
                  } else {
                     if (writeRetryCount > 0) {

                     }
                     writeRetryCount = 0;
                  }
                  break;
               // gatt.disconnect runs later on the main looper. Its result comes through
               // onConnectionStateChange, so the queue moves on at once.
               case GattOperation.DISCONNECT_CONNECTION:
                  disconnect(operation.gatt);
                  QueueNext();
                  break;
               // Closing produces no callback, so the map entry is removed and the next operation
               // issued right away.
               case GattOperation.CLOSE_CONNECTION:
                  operation.gatt.close();
                  gattConnections.remove(operation.gatt.getDevice().getAddress());
                  QueueNext();
                  break;
               // Same retry pattern as the acknowledgement, with its own counter: two re-queued
               // attempts, then a queued disconnect.
               case GattOperation.READ_CHARACTERISTIC:
                  if (operation != null && operation.characteristic != null) {
                     if (!readCharacteristicSafely(operation.gatt, operation.characteristic)) {
                        if (readRetryCount < 2) {
                           readRetryCount++;
                           enqueueOperation(operation.characteristic, operation.gatt, GattOperation.READ_CHARACTERISTIC);
                           startQueue();
                        } else {
                           readRetryCount = 0;
                           disconnect(operation.gatt.getDevice().getAddress());
                        }
                     } else {
                        if (readRetryCount > 0) {

                        }
                        readRetryCount = 0;

                     }
                  }
                  break;
               // No startQueue follows a retry here, but enableNotifications has already called
               // it.
               case GattOperation.ENABLE_NOTIFICATION:
                  if (!enableNotifications(operation.gatt, operation.characteristic, true)) {
                     if (writeRetryCount < 2) {
                        writeRetryCount++;
                        enqueueOperation(operation.characteristic, operation.gatt, GattOperation.ENABLE_NOTIFICATION);
                     } else {
                        writeRetryCount = 0;
                        disconnect(operation.gatt.getDevice().getAddress());
                     }
                  } else {
                     if (writeRetryCount > 0) {

                     }
                     writeRetryCount = 0;
                  }
                  break;
               // The end marker is the single byte 0xff. A null characteristic, from an unknown
               // UUID in writeEndToGatt, makes every attempt fail, so it ends in a disconnect
               // after two retries.
               case GattOperation.WRITE_END_CHARACTERISTIC:
                  if (!writeCharacteristic(operation.gatt, operation.characteristic, (byte) 0xff)) {

                     if (writeRetryCount < 2) {
                        writeRetryCount++;
                        enqueueOperation(operation.characteristic, operation.gatt, GattOperation.WRITE_END_CHARACTERISTIC);
                        startQueue();
                     } else {
                        writeRetryCount = 0;
                        disconnect(operation.gatt.getDevice().getAddress());
                     }
                  } else {
                     if (writeRetryCount > 0) {

                     }
                     writeRetryCount = 0;
                  }

                  break;
               // There is no retry here: a rejected write queues a disconnect.
               // writeConnectionInterval also uses this type to write 0 to the battery
               // characteristic.
               case GattOperation.WRITE_FIRMWARE_HEADER:
                  if (!writeCharacteristic(operation.gatt, operation.characteristic, operation.writeValue)) {
                     disconnect(operation.gatt.getDevice().getAddress());
                  }
                  break;
               // Despite its name, this step reads nothing. It enables control notifications and
               // queues the two header writes, and the descriptor write's callback moves the queue
               // on.
               case GattOperation.READ_FIRMWARE_REVISION:
                  enqueueFirmwareHeader(operation.gatt, operation.characteristic);

                  break;

               case GattOperation.WRITE_GSENSOR_SENS_CHARACTERISTIC:
                  // A rejected sensitivity write is not retried; the watchdog moves the queue on.
                  if (!writeCharacteristic(operation.gatt, operation.characteristic, operation.writeBytes)) {
                     startQueue();
                  }
                  break;
               default:
                  break;
            }
            return true;
         } else {
            QueueNext();
         }
      } else {
         // An empty queue leaves nothing outstanding, so busy is cleared and the next startQueue
         // runs immediately.
         busy = false;
      }

      return false;
   }

   /**
    * Callers use this after enqueuing. When the queue is idle and no update is running, it issues
    * the next operation at once. When the queue is busy, it arms the 3-second watchdog. During an
    * update it does neither, so queued work waits until a callback or a later call moves the
    * queue.
    */
   public void startQueue() {
      if (!busy && !firmwareUpdating) {
         QueueNext();
      } else {
         if (pendingCount == 0 || pendingCount == operationQueue.size()) {
            pendingCount = operationQueue.size();
         }
         if (!firmwareUpdating) {
            startWaitThread(3 * 1000, pendingCount);
         }

      }
   }

   /**
    * Each call posts its own runnable, so several may be pending at once. Any one that fires while
    * busy is still set treats the reply as lost, clears the flag and restarts the queue.
    */
   public void startWaitThread(int time, final int checkPending) {
      if (waitHandler == null) {
         waitHandler = new Handler();
      }
      waitHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
            if (BleConnectionHelper.busy) {
               busy = false;
               startQueue();
            }
         }
      }, time);
   }

   /**
    * Like the other enqueue helpers, this only appends to the tail. The caller must call
    * startQueue to get it issued.
    */
   private synchronized void enqueueWriteValue(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, byte writeValue, int operationType) {
      GattOperation operation = new GattOperation(characteristic, gatt, operationType);
      operation.writeValue = writeValue;
      operationQueue.add(operation);
   }

   private synchronized void enqueueOperation(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, int operationType) {
      GattOperation operation = new GattOperation(characteristic, gatt, operationType);
      operationQueue.add(operation);
   }

   private synchronized void enqueueWriteBytes(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, byte[] bytes, int operationType) {
      GattOperation operation = new GattOperation(characteristic, gatt, operationType);
      operation.writeBytes = bytes;
      operationQueue.add(operation);
   }


   /**
    * Sends whatever value the characteristic already holds. busy is set before the request, and a
    * null gatt returns false without touching it.
    */
   public synchronized boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      boolean status = true;
      if (gatt == null) {
         status = false;
         return status;
      } else {
         busy = true;
         status = gatt.writeCharacteristic(characteristic);
      }
      return status;
   }

   /**
    * busy is set even when setValue fails. The request is sent only if the value was stored.
    */
   public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte value) {
      boolean status = false;
      if (characteristic != null) {
         status = characteristic.setValue(new byte[]{value});
         busy = true;
         if (status) {
            status = gatt.writeCharacteristic(characteristic);
         }
      }
      return status;
   }

   /**
    * The same as the single-byte form, but with an array value. A null characteristic returns
    * false before busy is touched.
    */
   public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] bytes) {
      boolean status = true;

      if (characteristic == null) {
         return false;
      }
      status = characteristic.setValue(bytes);
      busy = true;
      if (status) {
         status = gatt.writeCharacteristic(characteristic);
      }
      return status;
   }


   /**
    * Nothing is queued unless discovery stored a G-sensor characteristic for this address and the
    * handle exists.
    */
   public void writeGsensorSensitivity(String address, byte[] cmd) {
      GattConnection connection = gattConnections.get(address);
      if (connection != null) {
         BluetoothGattCharacteristic characteristic = connection.characteristics.get(GattUuid.gSensorUuid);

         if (characteristic != null && connection.gatt != null) {
            enqueueWriteBytes(characteristic, connection.gatt, cmd, GattOperation.WRITE_GSENSOR_SENS_CHARACTERISTIC);
            startQueue();
         }
      }
   }

   /**
    * The byte 0 goes to the battery characteristic through the header-write operation, so a
    * rejection queues a disconnect. If the address has no connection, an update-failure dialog is
    * posted instead.
    */
   public void writeConnectionInterval(String address) {
      GattConnection connection = gattConnections.get(address);
      BluetoothGattCharacteristic characteristic;
      if (connection != null) {
         characteristic = connection.characteristics.get(GattUuid.batteryInfoUuid);
         if (characteristic != null && connection.gatt != null) {
            enqueueWriteValue(characteristic, connection.gatt, (byte)0x00, GattOperation.WRITE_FIRMWARE_HEADER);
            startQueue();
         }
      }else{
          DialogEvent dialogEvent = new DialogEvent("", -1, "-1", DialogEvent.TYPE_UPDATE_END);
          dialogEvent.description = getString(R.string.str_oad_update_fail);
          dialogEvent.positiveButton = getString(R.string.str_ok);
          EventBus.getDefault().post(dialogEvent);
      }
   }


   /**
    * The characteristic is looked up by the given UUID and may be null. In that case the queued
    * write fails, is retried twice and then ends in a disconnect. The queue is started either way.
    */
   public void writeEndToGatt(String mac, String uuid) {
      GattConnection connection = gattConnections.get(mac);
      if (connection != null && connection.characteristics != null) {
         if (connection.characteristics.get(uuid) == null && connection.characteristics.values() != null) {
            for (BluetoothGattCharacteristic chara : connection.characteristics.values()) {
            }
         }
         enqueueOperation(connection.characteristics.get(uuid), connection.gatt, GattOperation.WRITE_END_CHARACTERISTIC);


         startQueue();
      } else {
         startQueue();
      }
   }

   /**
    * The command is 0xe0 followed by a level byte: off 1, low 2, mid 3, high 4. "mid" gives {0xe0,
    * 0x03}. A missing or other setting leaves the second byte 0.
    */
   public void setGsensorSensitivity(String mac) {
      SharedPreferences settings = AppFramework.getContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
      String sensing = settings.getString("g_sensor_setting", "unknown");
      byte[] bytes = new byte[2];
      bytes[0] = (byte)0xe0;
      if("off".equals(sensing)) {
         bytes[1] = (byte)0x01;
      } else if("low".equals(sensing)) {
         bytes[1] = (byte)0x02;
      } else if("mid".equals(sensing)) {
         bytes[1] = (byte)0x03;
      } else if("high".equals(sensing)) {
         bytes[1] = (byte)0x04;
      }

      writeGsensorSensitivity(mac, bytes);
   }


   /**
    * The read is queued only for a stored characteristic. The queue is started even when nothing
    * was added.
    */
   public void readCharacteristic(String mac, String uuid) {
      GattConnection connection = gattConnections.get(mac);
      if (connection != null &&
            connection.characteristics != null &&
            connection.characteristics.get(uuid) != null) {

         enqueueOperation(connection.characteristics.get(uuid), connection.gatt, GattOperation.READ_CHARACTERISTIC);

      }
      startQueue();
   }


   /**
    * Setting true pauses the queue through startQueue. Setting false does not restart it.
    */
   public void setIsFirmwareUpdating(boolean updating) {
      this.firmwareUpdating = updating;
   }

   /**
    * If no firmware revision characteristic was stored, a null characteristic is queued, and the
    * READ case passes over it without any request.
    */
   public void readFirmRevision(String mac) {
      GattConnection connection = gattConnections.get(mac);
      if (connection != null) {
         enqueueOperation(connection.characteristics.get(GattUuid.firmwareRevisionUuid), connection.gatt, GattOperation.READ_CHARACTERISTIC);
         startQueue();
      }
   }

   /**
    * Queues the OAD control step again: enable notifications, then the header writes 0 and 1.
    */
   public void checkFirmwareRevision(String mac) {
      GattConnection connection = gattConnections.get(mac);
      if (connection != null && connection.characteristics.get(GattUuid.oadFfc1Uuid) != null) {
         enqueueOperation(connection.characteristics.get(GattUuid.oadFfc1Uuid), connection.gatt, GattOperation.READ_FIRMWARE_REVISION);
         startQueue();
      }
   }

   public boolean isFirmwareUpdating() {
      return firmwareUpdating;
   }

   /**
    * Precondition: prepareUpdateFirmware returned true, so the image, the header and
    * otaControlCharacteristic are set. The 12-byte header holds type and length low byte first,
    * then the 4 reserved bytes, with bytes 8 to 11 zero. It is written directly, bypassing the
    * queue.
    */
   public void startProgramming() {

      //The header value to be sent to the OAD Service in order to prepare for the OAD process
      firmwareUpdating = true;
      acquireWakeLock();
      byte[] imageHeader = new byte[12];

      imageHeader[0] = Utils.loUint16(firmwareHeader.type);
      imageHeader[1] = Utils.hiUint16(firmwareHeader.type);
      imageHeader[2] = Utils.loUint16(firmwareHeader.length);
      imageHeader[3] = Utils.hiUint16(firmwareHeader.length);
      System.arraycopy(firmwareHeader.reserved, 0, imageHeader, 4, 4);
      otaControlCharacteristic.setValue(imageHeader);
      writeCharacteristic(updatingGatt, otaControlCharacteristic);

      // reset must come before the timer starts, because the first tick runs at once and reads
      // blockCount.
      transferProgress.reset();
      progressTimer = null;
      progressTimer = new Timer();
      progressTask = new ProgressTask();
      progressTimer.scheduleAtFixedRate(progressTask, 0, 40);
   }

   public BluetoothGatt getUpdatingGatt() {
      return updatingGatt;
   }

   /**
    * Chooses the image from the stored device type rather than an advertised name.
    */
   public boolean prepareUpdateFirmware(String address,String product) {
      return prepareUpdateFirmware(address,product, false, "");
   }

   /**
    * Requires a non-null product. Product "A" loads the second ("b") file, and anything else loads
    * the first. When spread by broadcast, the device name must match exactly; otherwise a
    * substring of the stored model (deviceType) is enough.
    */
   public boolean prepareUpdateFirmware(String address,String product, boolean isSpreadByBroadcast, String deviceName) {
      String filePath;
      String filePath2;
      // The count is added even when the address has no connection.
      deviceManager.addOtaCount(address);
      GattConnection connection = gattConnections.get(address);
      if (connection != null) {
         updatingGatt = connection.gatt;
         otaControlCharacteristic = connection.characteristics.get(GattUuid.oadFfc1Uuid);
         otaDataCharacteristic = connection.characteristics.get(GattUuid.oadFfc2Uuid);
         // Clears the pending operations of every device, not just this one, so nothing else
         // competes with the header write and blocks.
         operationQueue.clear();

         if (otaControlCharacteristic != null && otaDataCharacteristic != null) {
            // Blocks are written without response, so the timer can send one every 40 ms without
            // waiting for acknowledgements.
            otaDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);


            filePath = "WISO_Android_62a.bin";
            filePath2 = "WISO_Android_62b.bin";

            if (isSpreadByBroadcast) {
               if ("Safety Companion".equals(deviceName)) {
                  filePath = "Companion_Android_62a.bin";
                  filePath2 = "Companion_Android_62b.bin";
               } else if("TrendSaf".equals(deviceName)){
                  filePath = "ASI-807_iOS_64a.bin";
                  filePath2 = "ASI-807_iOS_64b.bin";
               } else if("PanicSaf".equals(deviceName)){
                  filePath = "ASI-805_iOS_67a.bin";
                  filePath2 = "ASI-805_iOS_67b.bin";
               }
            } else if (deviceManager.getDevice(address).deviceType != null
                  && deviceManager.getDevice(address).deviceType.contains("Safety Companion")) {
               filePath = "Companion_Android_62a.bin";
               filePath2 = "Companion_Android_62b.bin";
            } else if (deviceManager.getDevice(address).deviceType != null
                  && deviceManager.getDevice(address).deviceType.contains("TrendSaf")) {
               filePath = "ASI-807_iOS_64a.bin";
               filePath2 = "ASI-807_iOS_64b.bin";
            } else if (deviceManager.getDevice(address).deviceType != null
                    && deviceManager.getDevice(address).deviceType.contains("PanicSaf")) {
               filePath = "ASI-805_iOS_67a.bin";
               filePath2 = "ASI-805_iOS_67b.bin";
            }

            if (loadFirmwareFile(!product.equals("A") ? filePath : filePath2, true)) {
               return true;
            }
         }
         // Reached when the OAD characteristics are missing or the image fails to load. The update
         // handle is cleared so a disconnect is not treated as an update end.
         updatingGatt = null;
      }
      return false;
   }

   /**
    * Queues a read of the alternate key characteristic. A null characteristic is passed over by
    * the READ case.
    */
   public void getPressureHistory(String mac) {
      GattConnection connection = gattConnections.get(mac);
      if (connection != null) {
         enqueueOperation(connection.characteristics.get(GattUuid.wisoKeyAltUuid), connection.gatt, GattOperation.READ_CHARACTERISTIC);
         startQueue();
      }
   }


   /**
    * Gives clients in the same process direct access to this service instance.
    */
   public class LocalBinder extends Binder {
      BleConnectionHelper getService() {
         return BleConnectionHelper.this;
      }
   }

   @Override
   public boolean onUnbind(Intent intent) {
      return super.onUnbind(intent);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return binder;
   }

   /**
    * Returns false for a missing adapter, a null address or a device already connected. An
    * existing handle is reconnected, and true is returned even if connect() refuses. Otherwise a
    * new handle is opened with autoConnect off and stored under the device's address.
    */
   public boolean connect(final String address) {
      GattConnection connection = gattConnections.get(address);

      BluetoothDevice device;
      if (bluetoothAdapter == null || address == null) {
         return false;
      }

      device = bluetoothAdapter.getRemoteDevice(address);
      if (device == null) {
         return false;
      }

      if (bluetoothManager.getConnectionState(device, BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED) {
         return false;
      } else if (gattConnections.containsKey(address) && connection != null && connection.gatt != null) {
         if (connection.gatt.connect()) {
            gattConnections.put(address, connection);
         }
         return true;
      } else {
         BluetoothGatt gatt = device.connectGatt(this, false, gattCallback);

         GattConnection newConnection = new GattConnection(gatt);
         gattConnections.put(device.getAddress(), newConnection);
         return true;
      }
   }

   /**
    * Per-device record: the handle and the characteristics stored by discovery, keyed by UUID
    * string.
    */
   private class GattConnection {
      public Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
      public BluetoothGatt gatt;

      public GattConnection(BluetoothGatt gatt) {
         this.gatt = gatt;
      }
   }

   /**
    * Only drops the map entry. The handle is not closed, and queued operations for the address are
    * then skipped by QueueNext.
    */
   public void deleteBluetoothGatt(String address) {
      if (gattConnections != null) {
         gattConnections.remove(address);
      }

   }

   public void clearBluetoothGattMap() {
      if (gattConnections != null) {
         gattConnections.clear();
      }
   }

   /**
    * With queued set, the close is queued behind earlier operations. Otherwise the handle is
    * closed immediately and left in the map.
    */
   public void close(BluetoothGatt gatt, boolean queued) {
      // With queued set, the CLOSE_CONNECTION step removes the map entry when it runs.
      if (gatt != null) {
         if (queued) {
            enqueueOperation(null, gatt, GattOperation.CLOSE_CONNECTION);
            startQueue();
         } else {
            gatt.close();
         }

      }
   }


   /**
    * A device with status 2 is closed and removed at once. Any other status queues the close
    * behind pending work. An address the manager does not know is left alone.
    */
   public void close(String address) {
      if (deviceManager.getDevice(address) != null) {
         if (deviceManager.getDevice(address).status != 2) {
            if (gattConnections.get(address) != null) {
               close(gattConnections.get(address).gatt, true);
            }
         } else {
            if (gattConnections.get(address) != null) {
               close(gattConnections.get(address).gatt, false);
               gattConnections.remove(address);
            }
         }
      }
   }


   /**
    * Closes every handle at once and empties the map. If the map changes during the loop, the
    * exception is caught and the clear is not reached.
    */
   public void close() {
      try {
         if (gattConnections.values() != null) {
            for (GattConnection connection : gattConnections.values()) {
               close(connection.gatt, false);
            }
            gattConnections.clear();
         }
      } catch (ConcurrentModificationException ex) {
      }
   }

   /**
    * Runs gatt.disconnect on the main looper. The outcome arrives later through
    * onConnectionStateChange.
    */
   public void disconnect(final BluetoothGatt gatt) {
      if (mainHandler == null) {
         mainHandler = new Handler(Looper.getMainLooper());
      }

      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            gatt.disconnect();
         }
      });

   }

   /**
    * Queued behind pending operations, and only for a known address with a handle while the
    * adapter exists.
    */
   public void disconnect(final String address) {
      GattConnection connection = gattConnections.get(address);
      BluetoothGatt gatt;
      if (connection != null) {
         gatt = connection.gatt;
         if (bluetoothAdapter != null && gatt != null) {
            enqueueOperation(null, gatt, GattOperation.DISCONNECT_CONNECTION);
            startQueue();
         }
      }

   }

   /**
    * Runs on the main looper. During an update it disconnects instead of discovering, so discovery
    * cannot queue work in the middle of the transfer.
    */
   public void startDiscoverService(final String address) {
      if (mainHandler == null) {
         mainHandler = new Handler(Looper.getMainLooper());
      }

      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            GattConnection connection = gattConnections.get(address);
            if (connection != null) {
               if (!firmwareUpdating) {
                  connection.gatt.discoverServices();
               } else {
                  connection.gatt.disconnect();
               }

            }
         }
      });

   }

   /**
    * "remote rssi" is read directly and "Battery information" is queued as a read. Any other name
    * does nothing. A missing connection still starts the queue.
    */
   public void getCharacteristicInfo(String mac, String uuid) {
      GattConnection connection = gattConnections.get(mac);

      if (connection != null && connection.gatt != null) {
         if (uuid.equals("remote rssi")) {

            // Not queued. The RSSI callback only starts the queue when no request is in flight.
            connection.gatt.readRemoteRssi();

         } else if (uuid.equals("Battery information")) {
            if (connection.characteristics.get(GattUuid.batteryInfoUuid) != null) {
               enqueueOperation(connection.characteristics.get(GattUuid.batteryInfoUuid), connection.gatt, GattOperation.READ_CHARACTERISTIC);
               startQueue();
            }

         }
      } else {
         startQueue();
      }

   }

   /**
    * offset is always 16 times blockIndex. A full 256 KiB image is 16384 blocks, which fits in a
    * short.
    */
   private class FirmwareProgress {
      int offset = 0; // byte offsets
      short blockIndex = 0;
      short blockCount = 0;
      int elapsedMs = 0; // ms
      int tickCount = 0;

      void reset() {
         offset = 0;
         blockIndex = 0;
         elapsedMs = 0;
         tickCount = 0;
         // blockCount is derived from the header length in 4-byte words. A length of 16384 gives
         // 4096 blocks.
         blockCount = (short) (firmwareHeader.length / 4);
      }
   }

   /**
    * Runs on the timer thread. Each tick sends at most one block, and every 40th tick, about every
    * 1.6 s, reports progress.
    */
   private class ProgressTask extends TimerTask {
      @Override
      public void run() {
         transferProgress.tickCount++;
         if (firmwareUpdating) {
            sendNextFirmwareBlock();
            if ((transferProgress.tickCount % 40) == 0) {
               reportProgress();
            }
         }
      }
   }
}
