/*
 * Merges camera events and Google-stored events into one list of at most 50 entries, newest key
 * first. combine keys every entry by the first 14 characters of its date or file name in a
 * TreeMap, so entries with equal keys collapse into one and keys come out in ascending string
 * order. Google entries are kept only when their key parses as a yyyyMMddHHmmss time inside a
 * window fixed in the constructor: from seven days before construction to 24 hours after it. A
 * Google entry whose key matches a camera-only entry marks that entry as available from both
 * sources.
 */
package com.almevio.eventList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class EventCombiner {
    public List<EventListStructure.EventEntry> cameraList;
    public List<EventListStructure.EventEntry> googleList;
    public List<EventListStructure.EventEntry> combineList = new ArrayList<EventListStructure.EventEntry>();

    Long nowTs;
    Long endTs;
    /**
     * Fixed at construction, so a combiner that is kept around keeps the window from when it was
     * built.
     */
    Long startTs;

    public String key;

    public EventCombiner(List<EventListStructure.EventEntry> cameraList, List<EventListStructure.EventEntry> googleList)
    {
        this.cameraList = cameraList;
        this.googleList = googleList;

        nowTs = System.currentTimeMillis();

        // Set a end time of 24 hours later.
        endTs = nowTs + 24 * 60 * 60 * 1000;

        // Set start time as 7 days ago.
        startTs = nowTs - 7 * 24 * 60 * 60 * 1000;
    }

    public List<EventListStructure.EventEntry> combine()
    {
        TreeMap<String, EventListStructure.EventEntry> map = new TreeMap<String, EventListStructure.EventEntry>();

        if (cameraList != null)
        {
            for (int i = 0; i < cameraList.size(); i++)
            {
                // Prefer the event date, fall back to the camera file name
                if (cameraList.get(i).date != null && !cameraList.get(i).date.equals(""))
                    key = cameraList.get(i).date;
                else
                    key = cameraList.get(i).cameraFileName;

                // Keys shorter than 14 characters are dropped, and a later camera entry with the
                // same 14-character key replaces an earlier one. Camera entries are not checked
                // against the time window.
                if (key.length() >= 14)
                {
                    key = key.substring(0, 14);

                    map.put(key, cameraList.get(i));
                }
            }
        }

        if (googleList != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Long eventTs;

            for (int i = 0; i < googleList.size(); i++)
            {
                key = googleList.get(i).googleFileName;

                if (key.length() >= 14)
                {
                    key = key.substring(0, 14);

                    // Starts at 0 so that a name that fails to parse falls outside the window and
                    // is skipped.
                    eventTs = Long.valueOf(0);

                    try
                    {
                        eventTs = sdf.parse(key).getTime();
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    if (eventTs >= startTs && eventTs <= endTs)
                    {
                        if (map.containsKey(key))
                        {
                            EventListStructure.EventEntry temp = map.get(key);

                            // Only a camera-only entry becomes "both". If the entry at that key
                            // has any other source, such as an earlier Google entry, this Google
                            // entry is discarded.
                            if (temp.supportSource.equals("IP_Camera"))
                            {
                                temp.supportSource = "both";
                                temp.googleFileName = googleList.get(i).googleFileName;

                                map.put(key, temp);
                            }
                        }
                        else
                            map.put(key, googleList.get(i));
                    }
                }
            }
        }

        // display the latest 50 records.
        Object[] keys = map.keySet().toArray();
        // Walks from the largest key down. For example, with 60 keys it adds those at indices 59
        // down to 10 and stops once 50 are collected.
        for (int i = map.size() - 1; i >= 0; i--)
        {
            String key = keys[i].toString();

            combineList.add(map.get(key));

            if (combineList.size() >= 50)
                break;
        }

        return this.combineList;
    }
}
