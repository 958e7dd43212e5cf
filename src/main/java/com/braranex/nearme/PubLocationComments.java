/*
 * Keeps at most one comment per integer location ID in two parallel vectors, where position i of
 * ids belongs to position i of comments. Adding for an existing ID replaces its comment in place.
 * Removing deletes both entries, so the vectors stay the same length. Getters return copies, and
 * setters replace each vector on its own. The class is Serializable.
 */
package com.braranex.nearme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class PubLocationComments implements Serializable {

	private static final long serialVersionUID = 1L;
	private Vector<String> comments = new Vector<String>();
	private Vector<Integer> ids = new Vector<Integer>();
	
	public PubLocationComments() {
		super();
	}
	
	public String getComment(int locationID){
		String comment = null;
		// The int is boxed to Integer, so indexOf matches the ID by value. It returns -1 when
		// absent, and the comment then stays null.
		int index = ids.indexOf(locationID);
		if (index != -1){
			comment = comments.get(index);
		}
		return comment;
	}
	
	public boolean hasComment(int locationID){
		return ids.contains(locationID);
	}
	
	public void addComment(int locationID, String comment){
		int index = ids.indexOf(locationID);
		// Replacing at the same index keeps the comment aligned with its ID.
		if (index != -1){
			comments.remove(index);
			comments.add(index, comment);
		}
		else{
			comments.add(comment);
			ids.add(locationID);
		}
	}
	
	public void removeComment(int locationID){
		int index = ids.indexOf(locationID);
		if (index != -1){
			comments.remove(index);
			ids.remove(index);
		}		
	}
	
	public ArrayList<String> getComments() {
		return new ArrayList<String>(comments);
	}

	public ArrayList<Integer> getIds() {
		return new ArrayList<Integer>(ids);
	}

	public void setComments(ArrayList<String> commentsIn) {
		// The setters replace one vector each, so callers must supply both lists with the same
		// length and matching order.
		comments = new Vector<String>(commentsIn);
	}

	public void setIds(ArrayList<Integer> idsIn) {
		ids = new Vector<Integer>(idsIn);
	}
	
	public int[] getIdArray(){
		int[] result = new int[ids.size()];
		for (int i = 0, n= ids.size(); i < n; i++){
			result[i] = ids.get(i);
		}		
		return result;
	}
}
