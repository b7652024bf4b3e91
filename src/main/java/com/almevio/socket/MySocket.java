/*
 * Keeps one TCP connection to one host and port and exchanges line-based requests and replies over
 * it. The constructor connects at once; connect is guarded by an atomic flag so only one caller at
 * a time opens the socket, and a failed lookup or connect leaves the socket field unchanged while
 * the flag is released. Each sendMsg overload writes one line through a new auto-flushing writer,
 * then polls the input stream once a second. Its idle counter resets whenever bytes arrive, and it
 * gives up after three empty polls. The overloads differ only in when they stop early: never, once
 * the text parses as the requested JSON type, or once a record count is exceeded.
 */
package com.almevio.socket;

import android.util.Log;

import com.almevio.common.LogManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySocket
{
	/**
	 * Current connection; stays null until a connect succeeds and is set back to null by close.
	 */
	Socket socket;
	String server;
	int port;
	/**
	 * True while a connect is in progress; getToken claims it and connect releases it at the end.
	 */
	AtomicBoolean isConnecting = new AtomicBoolean(false);
	
	/**
	 * Tries to connect right away; if that fails the object is still usable, with socket null
	 * until a later connect or sendMsg retries.
	 */
	public MySocket(String server, int port)
	{
		this.server = server;
		this.port = port;
		connect();
	}
		
	/**
	 * Reflects Socket.isConnected, which becomes true once the socket has connected and does not
	 * turn false when the peer closes the link.
	 */
	public boolean isConnect()
	{	
		if(this.socket != null)
		{
			return socket.isConnected();
		}
		else
		{
			return false;
		}
	}
	
	public void connect()
	{
		// A caller that finds another connect running returns at once without waiting, so it may
		// still see socket as null afterwards.
		if(this.getToken() == false) return;
		
    	try
    	{
    		// Name resolution and socket creation both block the calling thread.
    		InetAddress serverAddr = InetAddress.getByName(server);
    		
    		Log.d("MySocket", "Connecting to " + server + ":" + port);
    		try
    		{
    			socket = new Socket(serverAddr, port);
            } catch (Exception e)
            {
            	Log.e("MySocket", "connect error: " + e.toString());
            	LogManager.addLog("socket connection error: " + e.toString());
            }
         
        } catch (UnknownHostException e1)
        {
        	Log.e("MySocket", "connect error: " + e1.toString());
        	LogManager.addLog("socket connection, host error: " + e1.toString());
        }
    	// Released after success or after either logged failure, so a later call can try again.
    	isConnecting.set(false);
	}
	
	private boolean getToken()
	{
		// Atomically switches the flag from false to true; returns false if it was already true,
		// meaning another connect is running.
		return isConnecting.compareAndSet(false, true);
	}
	
	/**
	 * With needReturn false it returns an empty string right after writing. Otherwise it collects
	 * whatever arrives until three consecutive one-second polls find nothing, so a reply takes at
	 * least three seconds to finish. Errors are logged, and the text gathered so far is returned.
	 */
	public String sendMsg(String msg, boolean needReturn)
	{
		if(socket == null)
		{
			connect();
		}
		
    	String reply = "";
    	// At most 1024 bytes are read per call, and each chunk is decoded on its own with the
    	// platform default charset.
    	byte[] b = new byte[1024];
    	int len, count = 0;

        try
        {
        	InputStream in = socket.getInputStream();
        	// A new writer is wrapped around the same output stream on every call; autoflush true
        	// makes println send the line immediately.
        	PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
        	
        	//send output msg
        	out.println(msg);        	
        	Log.d("MySocket", "sendMsg=" + msg);
        	if(needReturn == false) return "";
        	
        	//accept server response
        	while(count < 3)
        	{
	        	if (in.available() != 0) 
	        	{
	        		len = in.read(b);
	        		reply = reply + new String(b, 0, len);
	        		count = 0;
	        	}
	        	else
	        	{
	        		count++;
	        		Thread.sleep(1000);
	        	}        	
        	}
        }
        catch (Exception e)
        {
        	Log.e("MySocket", "sendMsg Error: ", e);
        	LogManager.addLog("socket connection, send message error: " + e.toString());
        }

        return reply;
	}

    /**
     * Always waits for a reply and returns as soon as the accumulated text parses as a JSON array
     * (jsonType 0) or object (jsonType 1); otherwise it ends after three empty polls like the
     * boolean overload.
     */
    public String sendMsg(String msg, int jsonType)
    {
        if(this.socket == null)
        {
            this.connect();
        }

        String reply = "";
        byte[] b = new byte[1024];
        int len, count = 0;

        try
        {
            InputStream in = this.socket.getInputStream();
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream())), true);

            //send output msg
            out.println(msg);
            Log.d("MySocket", "sendMsg=" + msg);

            //accept server response
            while(count < 3)
            {
                if(in != null)
                {
                    if (in.available() != 0)
                    {
                        len = in.read(b);
                        reply = reply + new String(b, 0, len);
                        count = 0;
                        // Checked after every chunk, so a reply arriving in pieces returns once
                        // the last piece completes the JSON; a partial prefix fails to parse and
                        // the loop continues.
                        if(testJson(reply, jsonType)) return reply;
                    }
                    else
                    {
                        count++;
                        Thread.sleep(1000);
                    }
                }
                else
                {
                    Log.d("MySocket", "in = null");
                }
            }
        }
        catch (Exception e)
        {
            Log.e("MySocket", "sendMsg Error: ", e);
            LogManager.addLog("socket connection, send message error: " + e.toString());
        }

        return reply;
    }

    /**
     * Validates by parsing with org.json and discarding the result; any type other than 0 or 1
     * yields false, so such callers always wait for the idle timeout.
     */
    private boolean testJson(String reply, int type)
    {
        boolean isJson = true;
        if(type == 0)
        {
            try
            {
                JSONArray json = new JSONArray(reply);
            }
            catch (JSONException e)
            {
                isJson = false;
            }
        }
        else if(type == 1)
        {
            try
            {
                JSONObject json = new JSONObject(reply);
            }
            catch (JSONException e)
            {
                isJson = false;
            }
        }
        else
        {
            isJson = false;
        }
        return isJson;
    }

    /**
     * Treats the reply as a JSON array of objects capped at dataLimit entries: once splitting on
     * "}," gives more than dataLimit pieces, it rebuilds the first dataLimit objects, closes the
     * array, and reopens the connection.
     */
    public String sendMsg(String msg, boolean needReturn, int dataLimit)
    {
        if(socket == null)
        {
            connect();
        }

        String reply = "";
        byte[] b = new byte[1024];
        int len, count = 0;

        try
        {
            InputStream in = socket.getInputStream();
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

            //send output msg
            out.println(msg);
            Log.d("MySocket", "sendMsg=" + msg);
            if(needReturn == false) return "";

            //accept server response
            while(count < 3)
            {
                if (in.available() != 0)
                {
                    len = in.read(b);
                    reply = reply + new String(b, 0, len);
                    count = 0;

                    //check the data size
                    String[] temp = reply.split("\\},");
                    if (temp.length > dataLimit)
                    {
                        reply = "";
                        for (int i = 0; i < dataLimit; i++)
                            reply += temp[i] + "},";
                        reply = reply.substring(0, reply.length() - 1) + "]";

                        Log.d("sendMsg", reply);
                        // Closing drops any unread remainder, and connect then opens a fresh
                        // socket so the next request does not read leftover data.
                        in.close();
                        socket.close();
                        connect();

                        return reply;
                    }
                }
                else
                {
                    count++;
                    Thread.sleep(1000);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("MySocket", "sendMsg Error: ", e);
            LogManager.addLog("socket connection, send message error: " + e.toString());
        }
        return reply;
    }

	public void close()
	{
		// After a successful close the field becomes null so the next sendMsg reconnects; if close
		// throws, the old socket stays in the field.
		if(socket != null)
		{
            try
            {
            	LogManager.addLog("socket connection, close");
                socket.close();
                socket = null;
            } 
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
	}
}
