/*
 * Holds one recording's start time and derives the strings that other code needs from it: nested
 * labels used as tree keys, and compact start and end stamps. Each label extends its parent's
 * prefix, so the tree levels nest. The interval constructor also computes an end stamp interval
 * minutes later. The filename constructor stores the filename and leaves endString null. The index
 * is filled in by the list when the record is added.
 */
package com.almevio.nvrList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NvrStructure{
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy/MM",Locale.US);
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
	private static SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy/MM/dd/HH:00",Locale.US);
	/**
	 * The minute label uses an underscore before the time instead of a slash, and its seconds are
	 * fixed at 00.
	 */
	private static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy/MM/dd_HH:mm:00", Locale.US);
	/**
	 * Seconds are always written as 00; for example, 10:07:45 formats with the time part 100700.
	 */
	private static SimpleDateFormat sdfPlay = new SimpleDateFormat("yyyyMMddHHmm00",Locale.US);
	
	private int index;
	private Calendar calendar;
	private String startString;
	private String endString;
	private String filename;
	
	public NvrStructure(Calendar calendar, int interval) {
		this.calendar = calendar;
		startString = sdfPlay.format(calendar.getTime());
		
		// Copies the time into a fresh Calendar so that adding minutes leaves the stored calendar
		// unchanged. For example, 10:55 plus 10 gives 11:05, rolling the hour over.
		Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.setTime(calendar.getTime());
		calendarEnd.add(Calendar.MINUTE, interval);
		endString = sdfPlay.format(calendarEnd.getTime());
	}
	
	/**
	 * No end time is computed here, so getEndString returns null for records built this way.
	 */
	public NvrStructure(Calendar calendar, String filename) {
		this.calendar = calendar;
		this.filename = filename;
		startString = sdfPlay.format(calendar.getTime());
	}
	
	public String getStartString(){
		return startString;
	}
	
	public String getEndString(){
		return endString;
	}
	
	public String getFilename(){
		return filename;
	}
	
	public void setIndex(int index){
		this.index = index;
	}
	
	public int getIndex(){
		return index;
	}
	
	public String makeMonthTitle(){
		return monthFormat.format(calendar.getTime());
	}

	public String makeDayTitle(){
		return dayFormat.format(calendar.getTime());
	}

	public String makeHourTitle(){
		return hourFormat.format(calendar.getTime());
	}

	public String makeMinuteTitle(){
		return minuteFormat.format(calendar.getTime());
	}
}
