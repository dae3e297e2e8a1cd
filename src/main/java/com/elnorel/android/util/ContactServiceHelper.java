/*
 * Binds to ImportContactListIntentService and talks to it through Messengers. connect creates a
 * reply Messenger over the caller's Handler and starts the bind. When the service connects, a
 * message with what 1 registers that Messenger, so the service's replies reach the Handler.
 * disconnect sends a what 2 message to unregister and then unbinds, and currentServiceMessenger is
 * null until the connection callback has run.
 */
package com.elnorel.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elnorel.android.services.ImportContactListIntentService;

public class ContactServiceHelper {

    public final Context context;
    public final Handler handler;
    /**
     * serviceMessenger stays null until onServiceConnected, and it goes back to null after
     * onServiceDisconnected or disconnect.
     */
    public Messenger replyMessenger, serviceMessenger = null;
    public boolean bound;
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                // register this client with the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                // A failed send is ignored, which leaves this client unregistered.
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
        }
    };

    public ContactServiceHelper(Context activeContext, Handler handler) {
        this.context = activeContext;
        this.handler = handler;
    }

    public void connect() {
        replyMessenger = new Messenger(handler);
        context.bindService(new Intent(context, ImportContactListIntentService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        // disconnect only unbinds while this flag is true, so a second disconnect does not unbind
        // again.
        bound = true;
    }

    public void disconnect() {
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    // unregister this client from the service
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            // Detach our existing connection.
            context.unbindService(serviceConnection);
            bound = false;
        }
        serviceMessenger = null;
    }

    public Messenger currentServiceMessenger () {
        return serviceMessenger;
    }
}
