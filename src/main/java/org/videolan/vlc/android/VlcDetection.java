/*
 * Polls LibVLC once a second and broadcasts VLC_LISTENER_BROADCAST_ACTION once playback has not
 * been playing for six checks in a row, then stops. Any playing check resets the counter. Example:
 * checks 1 to 5 raise count to 5, and check 6 sees 5 > 4 and broadcasts. Setting the static
 * terminate stops every running instance, and each constructor clears it.
 */
package org.videolan.vlc.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.videolan.libvlc.LibVLC;

public class VlcDetection extends Thread
{
    public static boolean terminate = false;
    public static final String VLC_LISTENER_BROADCAST_ACTION = "org.videolan.vlc.android.VlcListenReceiver.BROADCAST_ACTION";

    private LibVLC mLibVLC;
    private Context context;
    private int count = 0;

    public VlcDetection(LibVLC mLibVLC, P2pInterface tabs)
    {
        this.mLibVLC = mLibVLC;
        this.context = tabs.getContext();
        terminate = false;
    }

    public void run()
    {
        Log.d("VlcDetection", "start detection");

        // A null LibVLC ends the thread at once without broadcasting.
        while (!terminate && mLibVLC != null)
        {
            if (!mLibVLC.isPlaying())
            {
                if (count > 4 )
                {
                    broadcastMessage();
                    terminate = false;
                    break;
                }
                count++;
                Log.d("VlcDetection", "cannot play");
            }
            else
            {
                Log.d("VlcDetection", "playing");
                count = 0;
            }

            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void broadcastMessage()
    {
        Intent intent = new Intent();
        intent.setAction(VLC_LISTENER_BROADCAST_ACTION);
        context.sendBroadcast(intent);
    }
}
