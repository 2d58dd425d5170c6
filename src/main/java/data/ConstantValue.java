/*
 * Expression leaf whose evaluate reads a live number instead of its stored value: a stored -1
 * yields Data's elapsed time, -2 the start time divided by 1000, -3 the environment property named
 * by name, and any other value is taken as a register address. Property and register results are
 * built from the register's type name and its previous value.
 */
package data;

import app.ui2.ValidationException;

public class ConstantValue extends ConstantNode implements Expression{
	static final long serialVersionUID = -3615609015112904897L;

	boolean flag;
	short slaveId;
	String name;

	public ConstantValue(double value, boolean valid, String theName){
		this(value,valid);
		name = theName;
	}
	
	public ConstantValue(double value, boolean valid, short id){
		this(value,valid);
		slaveId = id;
	}
	
	public ConstantValue(double value, boolean valid){
		super(value);
		flag = valid;
		// A slaveId of -1 means no slave was given, so evaluate resolves the address with
		// Data.findRegister rather than Data.lookupRegister.
		slaveId = -1;
		name = "";
	}
	
	public boolean isValid() {
		return flag;
	} //end of isValid()
	
	public Number evaluate(Number tmp){
		Number valueAtAddress = null;
		Register reg = null;

		if(getDoubleValue() == -1){
			double t = Data.getElapsedTime();
			valueAtAddress = new Double(t);
		} else if(getDoubleValue() == -2){
			double s = Data.getStartTime();
			valueAtAddress = new Double(s/1000.0);
		} else if(getDoubleValue() == -3){	//env Property
			try{
				reg = EnvData.findPropertyByName(name);
				valueAtAddress = createNumber(reg.getDataTypeName(),reg.getPreviousValue());				
			}catch(ValidationException c)
			{
				// Only the message survives the rethrow; Data.applySlave and
				// EnvData.applyProperties then add where it failed.
				throw new RuntimeException(c.getMessage());
			}
		}
		else{
			try{
				if(slaveId != -1){
					reg = Data.lookupRegister((int)getDoubleValue(), slaveId);
				} else{
					reg = Data.findRegister((int)getDoubleValue());
				}
				valueAtAddress = createNumber(reg.getDataTypeName(),reg.getPreviousValue());
			}catch(ValidationException c){
				throw new RuntimeException(c.getMessage());
			}
		}
		return valueAtAddress;
	}

} //end of ConstantValue
