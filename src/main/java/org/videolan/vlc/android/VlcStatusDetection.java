/*
 * Watches a VLC log file on external storage to learn how playback started. status is 0 while
 * unknown, 1 once a line reports decoder buffering done, 2 when the input can't be opened, and -1
 * if storage is not mounted. run rereads the whole file once a second until status leaves 0, and
 * callers read the public field.
 */
package org.videolan.vlc.android;

import android.os.Environment;
import android.util.Log;

import com.almevio.common.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class VlcStatusDetection extends Thread
{
    public int status = 0;

    public void run()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Loops until checkStatus sets a result; there is no other stop condition.
            while (status == 0)
            {
                readLog();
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
        else
        {
            status = -1;
        }
    }

    private void readLog()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/Log/";
        File file = new File(path + "log_vlc.txt");
        // A missing log simply means nothing is checked this round.
        if (!file.exists() || !file.isFile())
        {
            return;
        }

        // The reader is closed by try-with-resources; read errors are ignored and the file is
        // tried again on the next poll.
        try (BufferedReader br = new BufferedReader(new FileReader(file)))
        {
            String readLine = null;
            // The file is read from the top on every poll, so the first matching line decides the
            // status.
            while ((readLine = br.readLine()) != null)
            {
                if (checkStatus(readLine))
                {
                    Log.d("readLog", "-----return-----");
                    return;
                }
            }
        }
        catch (IOException e)
        {

        }
    }

    private boolean checkStatus(String line)
    {
        if (line.contains("Decoder buffering done"))
        {
            LogManager.addLog("vlc detection, buffer done");
            status = 1;
            return true;
        }
        else if (line.contains("Your input can't be opened"))
        {
            LogManager.addLog("vlc detection, can't be opened");
            status = 2;
            return true;
        }

        return false;
    }
}
