/*
 * Builds a tree of recordings keyed by time-period labels and lets a caller walk it one level at a
 * time. addItem appends each NvrStructure to a flat list and inserts it under month, day and hour
 * nodes, then under a minute node for snapshots or a filename node for anything else. The leaf
 * stores the record's list position. currentNode is a shared cursor: getChildList moves it down,
 * getParentList moves it up, and at a leaf getIndex plus getNvrStructure return the record.
 * Children sort in descending key order, so the latest labels come first.
 */
package com.almevio.nvrList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NvrListStructure{
	
	public enum RecordingType{
		SNAPSHOT, VIDEO
	}
	/**
	 * Read by NvrNode.add on every insertion, so it must be set before addItem. Only SNAPSHOT
	 * gives minute leaves; VIDEO or null both take the filename branch.
	 */
	public RecordingType recordingType;

	/**
	 * A record's position here equals the index saved in its leaf node.
	 */
	ArrayList<NvrStructure>	nvrList;
	NvrNode nvrNode;
	/**
	 * Starts at the root and is changed only by getChildList and getParentList.
	 */
	NvrNode currentNode;
	
	public NvrListStructure() {
		nvrList = new ArrayList<NvrStructure>();
		nvrNode = new NvrNode();
		currentNode = nvrNode;
	}
	
	public void addItem(NvrStructure nvr){
		nvrList.add(nvr);
		nvrNode.add(nvr, nvrList.size()-1);
	}
	
	public ArrayList<String> getCurrentList(){
		Set<String> keySet = currentNode.children.keySet();
		ArrayList<String> list = new ArrayList<String>(keySet);
		return list;
	}
	
	public ArrayList<String> getChildList(String key){
		ArrayList<String> list = null;
		
		// Descends only from an interior node (index -1). At a leaf it returns null and the cursor
		// stays put. An unknown key yields a null child, so the key should come from the current
		// list.
		if (currentNode.index == -1){
			currentNode = currentNode.children.get(key);
			
			Set<String> keySet = currentNode.children.keySet();
			list = new ArrayList<String>(keySet);
		}
		return list;
	}
	
	public ArrayList<String> getParentList(){
		ArrayList<String> list = null;
		
		// At the root the parent is null, so this returns null and the cursor does not move.
		if (currentNode.parent != null){
			currentNode = currentNode.parent;
			
			Set<String> keySet = currentNode.children.keySet();
			list = new ArrayList<String>(keySet);
		}
		return list;
	}
	
	public boolean isCurrentNodeLeaf(){
		return currentNode.index != -1;
	}
	
	/**
	 * Samples only the first child. With a fixed recordingType every path has the same depth, so
	 * one child answers for the whole level. With no children the result is false.
	 */
	public boolean isChildNodeLeaf(){
		boolean isLeaf = false;
		Collection<com.almevio.nvrList.NvrListStructure.NvrNode> collection = currentNode.children.values();
		Iterator<com.almevio.nvrList.NvrListStructure.NvrNode> iterator = collection.iterator();
		if (iterator.hasNext()){
			NvrNode value = iterator.next();
			isLeaf = value.index != -1;
		}
		return isLeaf;
	}
	
	public int getIndex(){
		return currentNode.index;
	}
	
	public NvrStructure getNvrStructure(int index){
		return nvrList.get(index);
	}
	
	class NvrNode {
		Map<String, NvrNode> children;
		NvrNode parent = null;
		String key = null;
		/**
		 * -1 marks an interior node; a leaf holds its record's position in nvrList.
		 */
		int index = -1;
		
		/**
		 * Reverses natural String order. Because the labels are zero-padded yyyy/MM... strings,
		 * this puts later periods first.
		 */
		Comparator<String> descendingComparator = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return rhs.compareTo(lhs);
			}
		};

		public NvrNode() {
			newChildren();
		}

		public NvrNode(String key, NvrNode parent) {
			newChildren();
			this.key = key;
			this.parent = parent;
		}
		
		private void newChildren(){
			children = new TreeMap<String, NvrNode>(descendingComparator);
		}

		/**
		 * Walks or creates root, month, day, hour and leaf nodes through getNode, so records with
		 * a common prefix share nodes. A second record with the same leaf key reuses that node and
		 * overwrites its index, so only the later record stays reachable from the tree.
		 */
		public void add(NvrStructure newNvr, int index) {
			NvrNode yyyyMM = getNode(this, newNvr.makeMonthTitle());
			NvrNode yyyyMMdd = getNode(yyyyMM, newNvr.makeDayTitle());
			NvrNode yyyyMMddHHmm = getNode(yyyyMMdd, newNvr.makeHourTitle());
			
			if (NvrListStructure.this.recordingType == RecordingType.SNAPSHOT){
				NvrNode yyyyMMddHHmmss = getNode(yyyyMMddHHmm, newNvr.makeMinuteTitle());
				yyyyMMddHHmmss.index = index;
			}
			else{
				NvrNode filename = getNode(yyyyMMddHHmm, newNvr.getFilename());
				filename.index = index;
			}
			newNvr.setIndex(index);
			
		}
		
		/**
		 * Get-or-create: a missing child is built with this node as its parent and stored under
		 * newKey.
		 */
		private NvrNode getNode(NvrNode node, String newKey){
			NvrNode newNode = node.children.get(newKey);
			if (newNode == null) {
				newNode = new NvrNode(newKey, node);
				node.children.put(newKey, newNode);
			}
			return newNode;
		}
	}
}
