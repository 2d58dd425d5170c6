/*
 * Holds a serializable record made of an index, a short type, a list of values, a list of labels,
 * and locked and dirty flags. Single slots are read and written by position, while setValues and
 * setLabels swap in whole lists.
 */
package app.ui;

import java.io.Serializable;
import java.util.ArrayList;

//*****************************************************
// Serializable data holding an index, a type,
// two lists of four values and two flags
//*****************************************************
public class PropertyData implements Serializable{

   //-----------------------------------
   // Attributes
   //-----------------------------------
   private int index=-1;
   private short type=0;
   private ArrayList values=new ArrayList();
   private ArrayList labels=new ArrayList();
   private boolean locked;
   private boolean dirty;  //only ever set, by setFlags


   //--------------------------------
   // Constructor
   //--------------------------------
   public PropertyData(){
      // Four slots in each list, each filled with -1, so positions 0 to 3 are valid for the slot
      // getters and setters from the start.
      for (int i=0; i<4; i++){
         values.add(new Integer(-1));
         labels.add(new Integer(-1));
      }
      locked=false;
      dirty=false;
   }

   //--------------------------------
   // Accessors and Modifiers
   //--------------------------------
   public void setValues(ArrayList theValues){
      // Replaces the list itself, so the valid positions then follow the size of the list passed
      // in.
      values=theValues;
   }

   public void setLabels(ArrayList theLabels){
      labels=theLabels;
   }

   public int getIndex(){
      return index;
   }

   public void setIndex(int id){
      index=id;
   }

   public short getType(){
      return type;
   }

   public void setType(short t){
      type=t;
   }

   public Object getValue(int i){
      return values.get(i);
   }

   public Object getLabel(int i){
      return labels.get(i);
   }

   public void setValue(int i, Object value){
      values.set(i,value);
   }

   public void setLabel(int i, Object value){
      labels.set(i,value);
   }

   /**
    * locked is overwritten on every call, but dirty can only become true; passing false leaves it
    * unchanged.
    */
   public void setFlags(boolean l, boolean setDirty){
      locked=l;
      if (setDirty) dirty=true;
   }

   public boolean isLocked(){
      return locked;
   }

   public boolean isDirty(){
      return dirty;
   }
}
