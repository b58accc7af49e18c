/*
 * Stands in for the MX Connect app's service (com.solvilio.mxconnect.service.MXConnectService), the
 * other program through which the SDK reaches an MX reader. A bound Service whose Messenger takes
 * the SDK's requests (100 register, 101 disconnect, 102 DMCC bytes, 103 reader battery level) and
 * answers the client's Messenger (1001 registered or 1005 refused, 1002 disconnected, 102 DMCC
 * bytes). Each registration attaches a DmccReader without login that reads the given code text.
 */
package stubs.mx;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import stubs.reader.DmccReader;

public class MXConnectService extends Service {
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private String codeText = "";
    private boolean refusing;
    private Messenger client;
    private DmccReader reader;
    private int batteryPercentage = -1;

    /** The text the attached reader reads on TRIGGER ON. */
    public void setCodeText(String codeText) {
        this.codeText = codeText;
    }

    /** While true, registrations are refused (the reader is busy or offline). */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The reader battery level the client last sent (103), or -1. */
    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        try {
            switch (msg.what) {
                case 100:
                    if (refusing) {
                        msg.replyTo.send(Message.obtain(null, 1005));
                        break;
                    }
                    client = msg.replyTo;
                    reader = new DmccReader(new ClientStream(), codeText, null);
                    client.send(Message.obtain(null, 1001));
                    break;
                case 101:
                    if (msg.replyTo != null && msg.replyTo.equals(client)) {
                        client = null;
                        reader = null;
                        msg.replyTo.send(Message.obtain(null, 1002));
                    }
                    break;
                case 102:
                    byte[] bytes = data.getByteArray("data");
                    if (reader != null && bytes != null) {
                        reader.feed(bytes, 0, bytes.length);
                    }
                    break;
                case 103:
                    batteryPercentage = data.getInt("battery_percentage", -1);
                    break;
                default:
                    return false;
            }
        } catch (IOException | RemoteException e) {
            // The client went away.
            client = null;
            reader = null;
        }
        return true;
    }

    /** What the reader writes goes to the client as one 102 message per flush. */
    private class ClientStream extends ByteArrayOutputStream {
        @Override
        public void flush() throws IOException {
            if (size() == 0 || client == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", toByteArray());
            reset();
            Message msg = Message.obtain(null, 102);
            msg.setData(bundle);
            try {
                client.send(msg);
            } catch (RemoteException e) {
                throw new IOException(e);
            }
        }
    }
}
