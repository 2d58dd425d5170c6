/*
 * Keeps a static list of environment properties, stored as Register objects and ordered by name,
 * with lookup, insert, remove, merge, evaluation and commit. EnvData itself is the name Comparator
 * used by binarySearch and sort, so putProperty's duplicate check depends on the list staying
 * sorted by name. Changes notify MainFrame's environment table model with the affected rows, most
 * also set Data's modified flag, and ConstantValue reads properties through findPropertyByName.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import app.ui.MainFrame;
import app.ui2.ValidationException;

/**
 * Holds the environment properties, kept sorted by name.
 */
public class EnvData implements Comparator, Serializable{

	/**
	 * setProperties swaps in a whole new list object, so any reference a caller got earlier from
	 * getProperties no longer follows changes.
	 */
	static ArrayList properties = new ArrayList();
	
	public static ArrayList getProperties(){
		return properties;
	} //end of getProperties()
		
	public static void setProperties(ArrayList _properties){
		properties = _properties;
	} //end of setProperties(ArrayList)
			
	public static Register getPropertyAt(int index){
		return (Register)properties.get(index);
	} //end of getPropertyAt(int)
	
	public static int getPropertyCount(){
		if(properties.size() == 0){
			return 0;
		}else{
			return properties.size();
		}
	} //end of getPropertyCount()
	
	public static Register findPropertyAt(int index){
		try{
			return (Register)properties.get(index);
		}catch(IndexOutOfBoundsException i){
			throw i;
		}
	} //end of findPropertyAt(int)
		
	/**
	 * Linear scan returning the first property with an equal name; a missing name throws
	 * ValidationException.
	 */
	public static Register findPropertyByName(String name)
	throws ValidationException
	{
		ListIterator it = properties.listIterator();
		Register current = null;
		
		while(it.hasNext()){
			current = (Register)it.next();
			if(current.getName().equals(name)){
				return current;
			}
		}
		
		throw new ValidationException("No Environment Property called [" + name + "]");
		
	} //end of findPropertyByName(String)
	
	
	/*
	 *	This comparator uses the name of the property only - not the value of the property.
	 *  It is used to make sure property names are unique.
	 */
	
	public int compare(Object obj1, Object obj2)
	throws ClassCastException
	{
	    if(obj1 instanceof Register && obj2 instanceof Register){
	        String name1 = ((Register)obj1).getName();
    		String name2 = ((Register)obj2).getName();
    		
   			// String.compareTo is case-sensitive, so for example "B" sorts before "a".
   			return name1.compareTo(name2);
	    } else{
	    	throw new ClassCastException();
	    }
    } //end of compare(Object,Object) 
    
    /**
     * A property with the same name is removed unless allowReplace is false, in which case the
     * method throws first; the new one is appended, the list re-sorted, and its new row reported.
     */
    public static void putProperty(Register reg, boolean allowReplace)
	throws ValidationException
	{
    	EnvData comp = new EnvData();

	    int index = Collections.binarySearch(properties, reg, comp);

    	if(index >= 0){	//name already present
    		if(!allowReplace){
    			throw(new ValidationException("Name duplicated"));
    		}
    		properties.remove(index);		//replace formerly
    	}

    	properties.add(reg);
    	Collections.sort(properties, comp);
    	
    	notifyPropertyChanged(reg);

    	Data.setModified(true);
    }  //end of putProperty(Register, boolean)
    
    /**
     * Finds the property's row by name after sorting; previousIndex right after next is the index
     * of the element just read. The row is always reported as inserted, even when it replaced one.
     */
    private static void notifyPropertyChanged(Register reg){
    	Register current = null;

    	for(ListIterator it = properties.listIterator();it.hasNext();){ //find the property's position
    			current = (Register)it.next();
    			if(current.getName().equals(reg.getName())){
    				int index = it.previousIndex();
    				MainFrame.getEnvModel().fireRowsInsertedOrDeleted(true,index,index);
    				break;
    			}
    	}
    	
    } //end of notifyPropertyChanged(Register)
    		    	
    /**
     * deleting counts the elements already read, so it equals the removed element's row index;
     * only the first name match is removed.
     */
    public static void removeProperty(String name)
    {
    	ListIterator it = properties.listIterator();
    	
    	int deleting;
    	deleting:for(deleting = 0; it.hasNext(); deleting++){
	    	if(( (Register)it.next()).getName().equals(name)){
	    		it.remove();
	    		
	    		Data.setModified(true);
				MainFrame.getEnvModel().fireRowsInsertedOrDeleted(false, deleting, deleting);
	    		break deleting;
	    	}	    		
    	}
    } //end of removeProperty(String) 

    
	public static void clearProperties()
	{
		ListIterator counter = properties.listIterator();
		// The last index is captured before the list is emptied, so the deletion event can cover
		// rows 0 through size; an empty list gives the range 0 to -1.
		int size = properties.size() -1;
		for(;counter.hasNext();){
			counter.next();
			counter.remove();
		}

		Data.setModified(true);
		MainFrame.getEnvModel().fireRowsInsertedOrDeleted(false, 0, size);

	} //end of clearProperties()

	
    /**
     * Evaluates every property that has a source and stores the result in the property.
     */
    
    public static void applyProperties(){
    	// Evaluates each sourced property in name order; the first RuntimeException stops the loop
    	// and is rethrown with the property name added, as in Data.applySlave.
    	Register current = null;
    	ListIterator iterator = properties.listIterator();
    	
    	if(properties.size() == 0){
    		return;
    	}
    	
    	try{
    		while(iterator.hasNext()){
    			current = (Register)iterator.next();
    			if(current.hasSource()){
    				current.evaluateAndStore();
    				Data.setModified(true);
    			}
    		}
    	}catch(RuntimeException e){

    		if("No register at this address:".equals(e.getMessage())){
    			String msg = e.getMessage() + current.getName();
    			throw new RuntimeException(msg);
    		}else{
    			String msg = "In Statement for environment property [" + current.getName() + "]:\n " + e.getMessage();
    			throw new RuntimeException(msg);
    		}
    	}
    }
    
    
	/**
	 * Calls commitValue on every property, in list order.
	 */
	public static void commitAllProperties(){
		Register current = null;
		ListIterator it = properties.listIterator();
		
		if(properties.size() == 0){
   			return;
   		}
		
    	while(it.hasNext()){
    		current = (Register)it.next();
    		current.commitValue();
    	}
    }
    
    /**
     * Insertion merge into the name-sorted list: an equal name is replaced in place by adding at j
     * and removing the old one now at j+1, a smaller name is inserted before the first larger one,
     * and otherwise it is appended. Example: existing "a","c" with incoming "b" gives "a","b","c".
     */
    public static void mergeProperties(ArrayList incoming)
    throws ValidationException
    {
    	Register a,b;
    	for(int i = 0; i < incoming.size(); i++){
    		b = (Register)incoming.get(i);
    		boolean appended = false;
			search_position: for(int j = 0; j < properties.size(); j++){
				a = (Register)properties.get(j);
				if(b.getName().equals(a.getName())){		
					properties.add(j, b);
					properties.remove(j+1);
					appended = true;
					break search_position;
				} else if(b.getName().compareTo(a.getName()) < 0){
					properties.add(j, b);					
					appended = true;
					break search_position;
				}
			}
			
			if( ! appended){
				properties.add(b);
			}
			notifyPropertyChanged(b);
    	}
    	
    } //end of mergeProperties(ArrayList)

} //end of EnvData
