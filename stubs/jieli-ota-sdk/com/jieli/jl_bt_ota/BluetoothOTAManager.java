// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls, it speaks a small protocol of its own (below) with
// the device, over the BLE transport that the app supplies by extending this class.
package com.jieli.jl_bt_ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * The OTA manager. The app implements the transport ({@link #getConnectedDevice},
 * {@link #connectBluetoothDevice}, {@link #sendDataToDevice}) and reports to it through
 * {@link #onBtDeviceConnection} and {@link #onReceiveDeviceData}.
 *
 * <p>Protocol: each command is one write, {@code [command][payload]}; the device answers each with
 * one notification, {@code [command | 0x80][status][payload]}, status 0 meaning success.
 * <ul>
 *   <li>{@link #CMD_TARGET_INFO}: answer {@code [flags][version, 2 bytes][name, UTF-8]}, flags of
 *       {@link #FLAG_MANDATORY}, {@link #FLAG_SINGLE_BANK}, {@link #FLAG_LOADER}.
 *   <li>{@link #CMD_REBOOT}: a single-bank device answers, then reboots into its OTA loader.
 *   <li>{@link #CMD_START}: payload the image size (4 bytes); {@link #CMD_DATA}: the next block of
 *       the image, sent after the last one was answered; {@link #CMD_END}: payload the image's
 *       CRC-32 (4 bytes), answered once the device has checked and kept the image.
 *   <li>{@link #CMD_CANCEL}: the device drops what it received.
 * </ul>
 * Numbers are big-endian.
 */
public abstract class BluetoothOTAManager {
    public static final int CMD_TARGET_INFO = 0x01;
    public static final int CMD_REBOOT = 0x02;
    public static final int CMD_START = 0x03;
    public static final int CMD_DATA = 0x04;
    public static final int CMD_END = 0x05;
    public static final int CMD_CANCEL = 0x06;
    public static final int FLAG_MANDATORY = 1;
    public static final int FLAG_SINGLE_BANK = 2;
    public static final int FLAG_LOADER = 4;
    public static final int BLOCK_SIZE = 128;

    /** BaseError codes: the device answered an error (subCode its status), no link, no firmware. */
    public static final int ERR_DEVICE = 1;
    public static final int ERR_CONNECTION = 2;
    public static final int ERR_FIRMWARE = 3;

    private final List<BtEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private final BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private IUpgradeCallback upgradeCallback;
    private boolean ota;
    private boolean rebooting;
    private boolean awaitingReconnect;
    private int sent;

    private static final class Pending {
        final int command;
        final Consumer<byte[]> onReply;
        final Consumer<BaseError> onError;

        Pending(int command, Consumer<byte[]> onReply, Consumer<BaseError> onError) {
            this.command = command;
            this.onReply = onReply;
            this.onError = onError;
        }
    }

    protected BluetoothOTAManager(Context context) {
    }

    /** The device connected and ready for OTA, or null. */
    public abstract BluetoothDevice getConnectedDevice();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    /** Writes one frame to the device; false when it could not be written. */
    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void registerBluetoothCallback(BtEventCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterBluetoothCallback(BtEventCallback callback) {
        callbacks.remove(callback);
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public boolean isOTA() {
        return ota;
    }

    /** Reported by the transport: status 0 disconnected, 1 connected and ready, 2 connect failed. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        if (status != 1) {
            pending.clear();
        }
        for (BtEventCallback callback : callbacks) {
            callback.onConnection(device, status);
        }
        if (status == 0 && rebooting) {
            // The device went down to reboot into its loader; the upgrade goes on once it is back.
            rebooting = false;
            awaitingReconnect = true;
            upgradeCallback.onNeedReconnect(device.getAddress(), true);
        } else if (status == 1 && awaitingReconnect) {
            awaitingReconnect = false;
            upgrade();
        }
    }

    /** Reported by the transport: one notification from the device. */
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        Pending head = pending.peek();
        if (head == null || data == null || data.length < 2 || (data[0] & 0xFF) != (head.command | 0x80)) {
            return;
        }
        pending.poll();
        int status = data[1] & 0xFF;
        if (status != 0) {
            head.onError.accept(new BaseError(ERR_DEVICE, status, head.command, "device error " + status));
        } else {
            head.onReply.accept(Arrays.copyOfRange(data, 2, data.length));
        }
    }

    /** onSuccess when the device asks for a mandatory upgrade, else onError with subCode 0. */
    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        send(CMD_TARGET_INFO, new byte[0], info -> {
            if ((info[0] & FLAG_MANDATORY) != 0) {
                String name = new String(info, 3, info.length - 3, StandardCharsets.UTF_8);
                callback.onSuccess(new TargetInfoResponse(name, (info[1] & 0xFF) << 8 | info[2] & 0xFF, true));
            } else {
                callback.onError(new BaseError(0, 0, CMD_TARGET_INFO, "no mandatory upgrade"));
            }
        }, callback::onError);
    }

    /** Sends the image in getBluetoothOption().getFirmwareFileData() to the connected device. */
    public void startOTA(IUpgradeCallback callback) {
        upgradeCallback = callback;
        byte[] firmware = option.getFirmwareFileData();
        if (firmware == null || firmware.length == 0) {
            callback.onError(new BaseError(ERR_FIRMWARE, 1, 0, "no firmware data"));
            return;
        }
        ota = true;
        callback.onStartOTA();
        upgrade();
    }

    private void upgrade() {
        send(CMD_TARGET_INFO, new byte[0], info -> {
            if ((info[0] & FLAG_SINGLE_BANK) != 0 && (info[0] & FLAG_LOADER) == 0) {
                send(CMD_REBOOT, new byte[0], reply -> rebooting = true, this::failOTA);
            } else {
                sent = 0;
                byte[] size = ByteBuffer.allocate(4).putInt(option.getFirmwareFileData().length).array();
                send(CMD_START, size, reply -> sendNextBlock(), this::failOTA);
            }
        }, this::failOTA);
    }

    private void sendNextBlock() {
        byte[] firmware = option.getFirmwareFileData();
        if (sent == firmware.length) {
            CRC32 crc = new CRC32();
            crc.update(firmware);
            send(CMD_END, ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), reply -> {
                ota = false;
                upgradeCallback.onStopOTA();
            }, this::failOTA);
            return;
        }
        int size = Math.min(BLOCK_SIZE, firmware.length - sent);
        send(CMD_DATA, Arrays.copyOfRange(firmware, sent, sent + size), reply -> {
            sent += size;
            upgradeCallback.onProgress(0, sent * 100f / firmware.length);
            sendNextBlock();
        }, this::failOTA);
    }

    private void failOTA(BaseError error) {
        ota = rebooting = awaitingReconnect = false;
        upgradeCallback.onError(error);
    }

    public void cancelOTA() {
        if (!ota) {
            return;
        }
        ota = rebooting = awaitingReconnect = false;
        pending.clear();
        send(CMD_CANCEL, new byte[0], reply -> { }, error -> { });
        upgradeCallback.onCancelOTA();
    }

    public void release() {
        callbacks.clear();
        pending.clear();
        ota = rebooting = awaitingReconnect = false;
        option.setFirmwareFileData(null);
    }

    private void send(int command, byte[] payload, Consumer<byte[]> onReply, Consumer<BaseError> onError) {
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            onError.accept(new BaseError(ERR_CONNECTION, 1, command, "no device connected"));
            return;
        }
        byte[] frame = new byte[payload.length + 1];
        frame[0] = (byte) command;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        Pending request = new Pending(command, onReply, onError);
        pending.add(request);
        if (!sendDataToDevice(device, frame)) {
            pending.remove(request);
            onError.accept(new BaseError(ERR_CONNECTION, 2, command, "write failed"));
        }
    }
}
