/*
 * Keeps a static list of slaves, each holding a register list ordered by address, with static
 * lookup, insert, merge, evaluation and commit over them. Most calls work on the slave selected in
 * MainFrame, except that findRegister uses currentSlave while cycling, which applyAll sets as it
 * walks each slave. Data itself is the address Comparator, so each binarySearch here depends on
 * the lists having been sorted with it. Register edits usually set the shared modified flag and
 * notify that slave's listener in MainFrame so its table refreshes. updateTimer keeps the start
 * and elapsed times that expressions read.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import app.ui.MainFrame;
import app.ui2.ValidationException;
import braritra.BrariTra;

public class Data implements Comparator{

	/**
	 * Shared dirty flag: register and property edits set it to true, and only setModified can
	 * clear it.
	 */
	private static boolean modified = false;
	/**
	 * The slave being evaluated by applyAll, null outside that loop; findRegister reads it only
	 * while MainFrame reports cycling.
	 */
	static Slave currentSlave = null;
	/**
	 * startTime holds milliseconds from System.currentTimeMillis, while elapsedTime holds seconds.
	 */
	static double startTime, elapsedTime;
	/**
	 * mergeSlaves expects this list in ascending id order; addSlave and insertSlave place slaves
	 * at whatever index the caller gives.
	 */
	private static ArrayList slaves = new ArrayList();

	
	public static ArrayList getSlaves(){
		return slaves;
	} //end of getSlaves()
	
	public static int getSlaveCount(){
		return slaves.size();
	} //end of getSlaveCount()
	
	/**
	 * Returns null only when there are no slaves; with slaves present, a selected id matching none
	 * throws E111 instead.
	 */
	private static Slave getCurrentSlave(){
		
		if(slaves.size() == 0){
			return null;
		}

		short id = MainFrame.getSelectedId();

		Slave current = null;


		for(int i=0; i<slaves.size(); i++){
			current = (Slave)slaves.get(i);
			if(id == current.id){
				return current;
			} 
		}

		throw new RuntimeException("E111: slave" + id);
		
	} //end of getCurrentSlave()
	
	public static void addSlave(int index, short id){
		slaves.add(index, new Slave(id));
	} //end of addSlave(int, short)
	
	public static void removeSlave(int index){
		slaves.remove(index);
	} //end of removeSlave(int)
	
	public static void insertSlave(int index, Slave newSlave){
		slaves.add(index, newSlave);
	} //end of insertSlave(int, Slave)
	
	/**
	 * Never returns false: an absent id is reported by throwing ValidationException.
	 */
	public static boolean hasSlave(short id)throws ValidationException
	{
		for(int i=0; i<slaves.size(); i++){
			if(((Slave)slaves.get(i)).id == id){
				return true;
			}
		}
		throw new ValidationException("No Slave");
	}

	/**
	 * Byte size of each register in list order: int16 gives 2, int32 and float32 give 4, float64
	 * gives 8, and any other type name throws. The loop leaves slave at the match, or at the last
	 * slave when none matches.
	 */
	public static int[] getRegisterSizes(short id) {
		ListIterator listIterator;
		Slave slave = null;

		for (int k = 0; k < slaves.size(); k++) {
			slave = (Slave) slaves.get(k);
			if (slave.id == id) {
				break;
			}
		}

		listIterator = slave.registers.listIterator();
		String type;
		int i = 0;
		int[] sizes = new int[slave.registers.size()];
		while (listIterator.hasNext()) {
			type = ((Register) listIterator.next()).getDataTypeName();
			if (type.equals("int16")) {
				sizes[i] = 2;
			} else if (type.equals("int32")) {
				sizes[i] = 4;

			} else if (type.equals("float32")) {
				sizes[i] = 4;

			} else if (type.equals("float64")) {
				sizes[i] = 8;

			} else {
				throw new IllegalArgumentException("Unknown type: " + type);
			}
			i++;
		}

		return sizes;
	}

	/**
	 * Addresses come out in list order, which is ascending, and index for index they match the
	 * array from getRegisterSizes.
	 */
	public static int[] getRegisterAddresses(short id) {
		ListIterator listIterator;
		Slave slave = null;

		for (int k = 0; k < slaves.size(); k++) {
			slave = (Slave) slaves.get(k);
			if (slave.id == id) {
				break;
			}
		}

		listIterator = slave.registers.listIterator();
		int i = 0;
		int[] addresses = new int[slave.registers.size()];
		while (listIterator.hasNext()) {
			addresses[i] = ((Register) listIterator.next()).getAddress();
			i++;
		}
		return addresses;
	}
	public static void setModified(boolean value){
		modified = value;
	} //end of setModified(boolean)
	
	public static boolean isModified(){
		return modified;
	} //end of isModified()
	
	public static Register getCurrentRegister(int i){
		return (Register)getCurrentSlave().registers.get(i);
	} //end of getCurrentRegister(int)
	
	public static int getCurrentRegisterCount(){
		Slave current = getCurrentSlave();
		if(current == null){
			return 0;
		}else{
			return current.registers.size();
		}
	} //end of getCurrentRegisterCount()

	/**
	 * Finds the slave by id, then binary-searches its address-sorted registers; a negative search
	 * result means the address is absent and is reported as ValidationException.
	 */
	public static int indexOfRegister(int address, short id)
	throws ValidationException
	{
		boolean validId = false;
		
		Slave slave = null;

		for (int i = 0; i < slaves.size(); i++) {
			slave = (Slave) slaves.get(i);
			if (slave.id == id) {
				validId = true;
				break;
			}
		}

		if (!validId) {
			throw new ValidationException("No register at address [$"
					+ id + "$" + address + "]");
		}
		
		// The search key is a blank Register carrying only the address, which is the only field
		// compare reads.
		Data comp = new Data();
		Register reg  = new Register();
		reg.setAddress(address);
		int index = Collections.binarySearch(slave.registers,reg,comp);
		if (index >= 0) {
			return index;
		} else {
			throw new ValidationException("No register at address [$"
					+ id + "$" + address + "]");
		}
	} //end of indexOfRegister(int, short)
	
	public static Register getRegisterAt(int index){
		Slave slave = getCurrentSlave();
		try{
			return (Register)slave.registers.get(index);
		}catch(IndexOutOfBoundsException i){
			throw i;
		}
	} //end of getRegisterAt(int)
		
	/**
	 * Resolves an address without a slave id, binary-searching one slave's sorted register list.
	 */
	public static Register findRegister(int address)
	throws ValidationException
	{
		Slave slave;
		// During cycling the slave comes from applyAll instead of the selected tab, so addresses
		// in a statement resolve against the slave being evaluated.
		if(!MainFrame.isCycling()){
			slave = getCurrentSlave();
		} else{
			slave = currentSlave;
		}
		
		Data comp = new Data();
		Register reg  = new Register();
		reg.setAddress(address);		
		int index = Collections.binarySearch(slave.registers,reg,comp);
		if (index >= 0) {
			return (Register)slave.registers.get(index);
		} else {
			throw new ValidationException(" No register at address [$"
					+ slave.id + "$" + address + "]");
		}

	} //end of findRegister(int)

	/**
	 * Same search as indexOfRegister, but it returns the Register itself instead of its index.
	 */
	public static Register lookupRegister(int address, short id)
	throws ValidationException
	{
		boolean validId = false;
		
		Slave slave = null;

		for (int i = 0; i < slaves.size(); i++) {
			slave = (Slave) slaves.get(i);
			if (slave.id == id) {
				validId = true;
				break;
			}
		}

		if (!validId) {
			throw new ValidationException("No register at address [$"
					+ id + "$" + address + "]");
		}
		
		Data comp = new Data();
		Register reg  = new Register();
		reg.setAddress(address);
		int index = Collections.binarySearch(slave.registers,reg,comp);
		if (index >= 0) {
			return (Register)slave.registers.get(index);
		} else {
			throw new ValidationException(" No register at address [$"
					+ slave.id + "$" + address + "]");
		}
	} //end of lookupRegister(int, short)


	/**
	 * Linear scan, because the list is sorted by address and not by name; the first register with
	 * an equal name is returned.
	 */
	public static Register findRegisterByName(String name)
	throws ValidationException
	{
		Slave slave = getCurrentSlave();
		ListIterator it = slave.registers.listIterator();
		Register current = null;
		
		while(it.hasNext()){
			current = (Register)it.next();
			if(current.getName().equals(name)){
				return current;
			}
		}
		
		throw new ValidationException("Slave [" + slave.id + "] No register called [" + name + "]");
		
	} //end of findRegisterByName(String)
	
	
	/*
	 *	Orders registers by address so that the register lists can be sorted
	 *  and searched with binarySearch.
	 */
	
	public int compare(Object obj1, Object obj2)
	throws ClassCastException
	{
	    // Any non-Register argument throws, so register lists must hold only Register objects.
	    if(obj1 instanceof Register && obj2 instanceof Register){
	        int address1 = ((Register)obj1).getAddress();
    		int address2 = ((Register)obj2).getAddress();
	    	if(address1 == address2){
		    	return 0;
	    	} else if(address1 < address2){
    			return -1;
    		} else{
    			return 1;
    		}	    	
	    } else{
	    	throw new ClassCastException();
	    }
    } //end of compare(Object,Object)


    /**
     * Merges incoming slaves, assumed in ascending id order, into the ascending list: a smaller id
     * is inserted before the first larger one with a new UI tab, and an equal id merges registers.
     * Example: existing 2,5 and incoming 1,5,9 give 1 inserted at 0, 5 merged, and 9 appended by
     * the second loop.
     */
    public static void mergeSlaves(ArrayList incoming)
    throws ValidationException
    {
    	int i = 0;
    	Slave bSlave;
    	Slave aSlave;
    	    	
    	// i advances only when a slave is placed, so after a break it still points at the first
    	// slave larger than all existing ids.
    	search_key: for(i = 0; i < incoming.size();){
    		bSlave = (Slave)incoming.get(i);
    		int j;
			search_position: for(j = 0; j < slaves.size(); j++){
				aSlave = (Slave)slaves.get(j);
				if(bSlave.id < aSlave.id){		//slave b not in list
					slaves.add(j, bSlave);
					MainFrame.addSlave(bSlave.id, BrariTra.window, true);
					MainFrame.findSlaveListener(bSlave.id).fireDataChanged();
					i++;
					break search_position;
				} else if(bSlave.id == aSlave.id){ //slaves merge
					mergeRegisters(aSlave, bSlave, j);
					i++;		//next slave
					break search_position;
				}
			}
			
			// The inner loop ran to the end without placing bSlave, so it and, given ascending
			// input, each later one go at the end.
			if(j == slaves.size()){ 	//no place found, the rest is appended below
				break search_key;
			}
    	} //end search of slaves for

    	for(;i < incoming.size(); i++){		//add rest of slaves
			bSlave = (Slave)incoming.get(i);
			slaves.add(bSlave);
			MainFrame.addSlave(bSlave.id, BrariTra.window, true);
			MainFrame.findSlaveListener(bSlave.id).fireDataChanged();
    	} //end rest of slaves for
    	
    } //end of mergeSlaves(ArrayList)
    

    /**
     * Two-pointer merge of two address-sorted lists in which b replaces a on equal addresses.
     * Example: a 1,3,5 and b 3,4 copy a's 1, take b's 3 and skip a's 3, add b's 4 before 5, then
     * append 5, giving 1,3,4,5.
     */
    public static void mergeRegisters(Slave a_Slave, Slave b_Slave, int slavePos)
    throws ValidationException
    {
    	if(b_Slave.registers.size() > 0){
    		// The slave's tab is selected before merging, and only when there are incoming
    		// registers.
    		MainFrame.getSlaveTabs().setSelectedIndex(slavePos);
    	}
	    ArrayList b = b_Slave.registers;
	    ArrayList a = a_Slave.registers;
	    ArrayList mergedList = new ArrayList();
	    Register aReg = null, bReg = null;
    	int aIndex = 0;
    	
    	if(b.size() == 0)
    	{	//no incoming registers
    		return;
    	}
    	
    	if(a.size() == 0){
    		// With an empty a, b's list object itself becomes a's register list.
    		a_Slave.registers = b;		//aReg empty => anything from b can be appended
    	} else
    	{
		    for(int i=0; i<b_Slave.registers.size(); i++){
		    	bReg = (Register)b.get(i);
		    	if(aIndex < a.size()){
			    	aCheck: for(;aIndex < a.size(); aIndex++){
			    			aReg = (Register)a.get(aIndex);
			    			if(bReg.getAddress() < aReg.getAddress()){
			    				break aCheck;	//put new in here
			    			} else if(bReg.getAddress() == aReg.getAddress()){
			    				// On an equal address the b register takes this slot, so the a
			    				// register is passed over rather than copied.
			    				aIndex++;	//skip the replaced register
			    				break aCheck;
			    			}
			    			mergedList.add(aReg);	//append a's
			    		} //end of a check
			    		mergedList.add(bReg);	//place new register in correct place 
		    	} else
		    	{	// only b's left
		    		mergedList.add(bReg);
		    	}
	    	} //end of merging loop
	    	
	    	while(aIndex < a.size()){ //add remainder of a's to a merged
				mergedList.add((Register)a.get(aIndex));
	    		aIndex++;
	    	}
	    	
	    	a_Slave.registers = mergedList;
		    
    	}//end else
    	
		// Reached only when b had registers, so an empty merge leaves the listener and modified
		// untouched.
		MainFrame.findSlaveListener(a_Slave.id).fireDataChanged();
		modified = true;    		
    }//end of mergeRegisters(Slave, Slave, int)

    /**
     * Any register at the same address is removed, the new one appended and the list re-sorted,
     * and a scan then finds the new row index to report as one changed row.
     */
    public static void addRegister(Slave theSlave, Register reg)
    throws ValidationException
    {
    
    	Data comp = new Data();
		
	    int index = Collections.binarySearch(theSlave.registers,reg,comp);
    	if(index >= 0){		//address already present
    		theSlave.registers.remove(index);		//replace formerly
    	}
    		theSlave.registers.add(reg);
    		Collections.sort(theSlave.registers,comp);
    		Register current = null;
    		for(ListIterator it = theSlave.registers.listIterator(); it.hasNext();){ //find the new position
    			int i = it.nextIndex();
    			current = (Register)it.next();
    			if(current.getAddress() == reg.getAddress()){
    				MainFrame.findSlaveListener(theSlave.id).fireRowsChanged(true,i,i);
    				break;
    			}
    		}
    		modified = true;
    }
    
	
	/**
	 * Same replace, append and re-sort as addRegister but on the selected slave; with allowReplace
	 * false a duplicate address throws before the list changes.
	 */
	public static void putRegister(Register reg, boolean allowReplace)
	throws ValidationException
	{
    	Slave theSlave = getCurrentSlave();
    	Data comp = new Data();
		
	    int index = Collections.binarySearch(theSlave.registers,reg,comp);
    	if(index >= 0){		//address already present
    		if(!allowReplace){
    			throw new ValidationException("Address duplicated");
    		}
    		theSlave.registers.remove(index);		//replace formerly
    	}
    		theSlave.registers.add(reg);
    		Collections.sort(theSlave.registers,comp);
    		Register current = null;

    		for(ListIterator it = theSlave.registers.listIterator(); it.hasNext();){ //find the new position
    			int i = it.nextIndex();
    			current = (Register)it.next();
    			if(current.getAddress() == reg.getAddress()){
    				MainFrame.findSlaveListener(MainFrame.getSelectedId()).fireRowsChanged(true,i,i);
    				break;
    			}
    		}
    		modified = true;
    }  //end of putRegister(Register, boolean)
    		    	
    /**
     * Removes only the first register with this address and reports its row as deleted; with no
     * match, neither the list nor modified changes.
     */
    public static void removeRegisterByAddress(int address)
    {
    	ListIterator it = getCurrentSlave().registers.listIterator();
    	Register r = null;
    	
    	int deleteCh;
    	deleteing:for(deleteCh = 0; it.hasNext(); deleteCh++){
    		int i = it.nextIndex();
    		r = (Register)it.next();
	    	if(r.getAddress() == address){
	    		it.remove();
	    		modified = true;
	    		r = null;
				MainFrame.findSlaveListener(MainFrame.getSelectedId()).fireRowsChanged(false,i,i);
	    		break deleteing;
	    	}
    	}
    } //end of removeRegisterByAddress(int) 

	/**
	 * Empties the selected slave and reports a whole-table change; modified is not set here.
	 */
	public static void clearCurrentSlave()
	{
		Slave slave = getCurrentSlave();
		slave.registers.clear();		

		MainFrame.findSlaveListener(slave.id).fireDataChanged();

	} //end of clearCurrentSlave()
	
    /**
     * Evaluates every register of every slave that has a source
     * and stores the result in the register.
     */
    
    public static void applyAll(){
    	// currentSlave must point at each slave while it is applied so that findRegister, when
    	// cycling, resolves addresses inside that slave.
    	currentSlave = null;		//restore selector.
    	if(slaves.size() < 1){
    		return;
    	} else{
    		for(int i = 0; i < slaves.size(); i++){
    			currentSlave = (Slave)slaves.get(i);
    			applySlave(currentSlave);
    		}
    		currentSlave = null;	//restore selector
    	}
    } //end of applyAll()
    
    /**
     * Evaluates each register that has a source, in address order, and stores the result. The
     * first RuntimeException stops the loop and is rethrown with context: the exact message "No
     * register at this address:" gets the register address appended, and any other message is
     * prefixed, for example slave 3 and register 40 give "Slave [3]: In Statement for register
     * [40]:" followed by the message.
     */
    public static void applySlave(Slave slave){
    	Register current = null;
    	ListIterator iterator = slave.registers.listIterator();
    	
    	if(slave.registers.size() == 0){
    		return;
    	}

    	try{
    		while(iterator.hasNext()){
    			current = (Register)iterator.next();
    			if(current.hasSource()){
    				current.evaluateAndStore();
    				modified = true;
    			}
    		}
    	}catch(RuntimeException e){

    		if("No register at this address:".equals(e.getMessage())){
    			String msg = e.getMessage() + current.getAddress();
    			throw new RuntimeException(msg);
    		}else{
    			String msg = 	"Slave [" + slave.id + "]: "
    							+ "In Statement for register [" + current.getAddress() + "]:\n " + e.getMessage();
    			throw new RuntimeException(msg);
    		}
    	}
    	
    }
    
    public static void commitAllSlaves(){
    	Slave s = null;
    	for(int i = 0; i < slaves.size(); i++){
	    	s = (Slave)slaves.get(i);
    		commitSlave(s);
    	}
    }
    
    /**
     * Calls commitValue on every register of the slave, in list order.
     */
    public static void commitSlave(Slave slave){
    	Register current = null;
    	ListIterator iterator = slave.registers.listIterator();    	
    	if(slave.registers.size() == 0){
    		return;
    	}
    	
    	while(iterator.hasNext()){
    		current = (Register)iterator.next();
    		current.commitValue();
    	}
    }
    
    /**
     * With started false, elapsed time becomes seconds since the last start, for example a start
     * at 1000 ms and a call at 4500 ms give 3.5; in both cases startTime then resets to now.
     */
    public static void updateTimer(boolean started){
    	if( ! started){
    		elapsedTime = (System.currentTimeMillis() - startTime)/1000.0;
    	}
    	startTime  = System.currentTimeMillis();
    }
    
    public static double getStartTime(){
    	return startTime;
    }

    public static double getElapsedTime(){
    	return elapsedTime;
    }
    
    public static void setElapsedTime(double seconds){
    	elapsedTime = seconds;
    }

    /**
     * Every register is checked against the existing ones before anything is inserted, so a
     * duplicate address throws with the list unchanged.
     */
    public static void addRegisters(Register regs[])
	throws ValidationException{
    	
    	Slave theSlave = getCurrentSlave();
    	Data comp = new Data();

    	for(int i = 0, index; i < regs.length; i++){
    		index = Collections.binarySearch(theSlave.registers,regs[i],comp);
	    	if(index >= 0){		//address already present
	    		throw(new ValidationException("Data:Address duplicated"));
	    	}
    	}  	
    	
    	insertRegisters(regs, comp);
    } //end of addRegisters()
    
    /**
     * Appends all registers and sorts once, rather than inserting each one into place, then fires
     * a single row change at row 0.
     */
    public static void insertRegisters(Register[] regs, Data comp)
    throws ValidationException{
    	Slave theSlave = getCurrentSlave();

    	for(int i = 0; i < regs.length; i++){
    		theSlave.registers.add(regs[i]);
    	}
    	Collections.sort(theSlave.registers,comp);
		MainFrame.findSlaveListener(theSlave.id).fireRowsChanged(true, 0, 0);

		modified = true;
    } //end of insertRegisters(Register[], Data)
    
    /**
     * Serializable holder for a slave id and its register list, ordered by address, which Data
     * reads and replaces directly.
     */
    public static class Slave implements Serializable{
    	static final long serialVersionUID = 1750118676796737481L;
    	short id;
    	ArrayList registers;
    	
    	Slave(short clientId){
    		id = clientId;
    		registers = new ArrayList();
    	}
    }

} //end of Data
