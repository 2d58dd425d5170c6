package data;

import app.ui.PropertyData;
import java.io.Serializable;
import java.util.ArrayList;

/**
 *  A class that sets and gets Modbus settings
 *
 */
public class ModbusSettings implements Serializable
{
	/**
	 * Connection, serial-line and address-map settings, with the defaults set on the fields below.
	 */
	static final long serialVersionUID = 808290885580868678L;

	private String connectionType = "Socket";
	private String protocol = "TCP"; //default of TCP
	private short unitId = 1;
	private double timeoutSeconds = 1;
	private boolean enabled = false;
	/**
	 * The holding register and coil counts of 65536 cover every 16-bit address, 0 through 65535.
	 * Input and discrete areas start empty, with a count of 0.
	 */
	private int startAddress = 0, holdingRegisterCount = 65536, coilOffset = 0, coilCount = 65536;
	private int inputOffset = 0, inputCount = 0, discreteOffset = 0, discreteCount = 0;

	boolean flagsEnabled = true;
	private PropertyData projectTable;
	ArrayList longColumns, intColumns;
	private boolean autoConnect = false, debugMode = false, reconnect = false;
	/**
	 * Serial defaults are 9600 baud, no parity, 8 data bits and 1 stop bit. Flow control (the RTS
	 * mode) and word order start as "High".
	 */
	private String flowControl = "High", baudRate = "9600", parity = "None", dataBits = "8", stopBits = "1", wordOrder = "High";
	/**
	 * 502 is the registered Modbus TCP port.
	 */
	private int port = 502;
	private String host = "localhost";
	/**
	 * The serial port name, apart from the socket port number above.
	 */
	private String portName = "";
	private boolean wordRegisters = false, wordCount = false;


	/**
	 *  Builds a project table holding the unit id, the flags and the address offsets and counts.
	 *
	 * @return    the built project table
	 */
	public PropertyData buildProjectTable()
	{
		// A new table and new column lists are built on each call, replacing the ones kept from
		// any earlier call.
		projectTable = new PropertyData();

		projectTable.setType( unitId );
		projectTable.setFlags( flagsEnabled, false );

		longColumns = new ArrayList();
		intColumns = new ArrayList();

		// Offsets and counts use the same order: holding, input, discrete, coil. Index i in each list
		// therefore refers to the same area.
		longColumns.add( Integer.valueOf( startAddress ) );
		longColumns.add( Integer.valueOf( inputOffset ) );
		longColumns.add( Integer.valueOf( discreteOffset ) );
		longColumns.add( Integer.valueOf( coilOffset ) );

		intColumns.add( Integer.valueOf( holdingRegisterCount ) );
		intColumns.add( Integer.valueOf( inputCount ) );
		intColumns.add( Integer.valueOf( discreteCount ) );
		intColumns.add( Integer.valueOf( coilCount ) );

		// Offsets go to setValues and counts go to setLabels.
		projectTable.setValues( longColumns );
		projectTable.setLabels( intColumns );

		return projectTable;
	}

	/**
	 * @return Returns the connectionType.
	 */
	public String getConnectionType()
	{
		return connectionType;
	}

	/**
	 * @param connectionType The connectionType to set.
	 */
	public void setConnectionType( String connectionType )
	{
		this.connectionType = connectionType;
	}

	/**
	 * @return Returns the protocol.
	 */
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * @param protocol The protocol to set.
	 */
	public void setProtocol( String protocol )
	{
		this.protocol = protocol;
	}

	/**
	 * @return Returns the unitId.
	 */
	public short getUnitId()
	{
		return unitId;
	}

	/**
	 * @param unitId The unitId to set.
	 */
	public void setUnitId( short unitId )
	{
		this.unitId = unitId;
	}

	/**
	 * @return Returns the timeoutSeconds.
	 */
	public double getTimeoutSeconds()
	{
		return timeoutSeconds;
	}

	/**
	 * @param timeoutSeconds The timeoutSeconds to set.
	 */
	public void setTimeoutSeconds( double timeoutSeconds )
	{
		// Stored as given, with no range check, as with the other setters here.
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * @param enabled The enabled to set.
	 */
	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	/**
	 * @return Returns the startAddress.
	 */
	public int getStartAddress()
	{
		return startAddress;
	}

	/**
	 * @param startAddress The startAddress to set.
	 */
	public void setStartAddress( int startAddress )
	{
		this.startAddress = startAddress;
	}

	/**
	 * @return Returns the registerCount.
	 */
	public int getHoldingRegisterCount()
	{
		return holdingRegisterCount;
	}

	/**
	 * @param registerCount The Holding RegisterCount to set.
	 */
	public void setHoldingRegisterCount( int registerCount )
	{
		this.holdingRegisterCount = registerCount;
	}

	/**
	 * @return Returns the coilOffset.
	 */
	public int getCoilOffset()
	{
		return coilOffset;
	}

	/**
	 * @param coilOffset The coilOffset to set.
	 */
	public void setCoilOffset( int coilOffset )
	{
		this.coilOffset = coilOffset;
	}

	/**
	 * @return Returns the coilCount.
	 */
	public int getCoilCount()
	{
		return coilCount;
	}

	/**
	 * @param coilCount The coilCount to set.
	 */
	public void setCoilCount( int coilCount )
	{
		this.coilCount = coilCount;
	}

	/**
	 * @return Returns the inputOffset.
	 */
	public int getInputOffset()
	{
		return inputOffset;
	}

	/**
	 * @param inputOffset The inputOffset to set.
	 */
	public void setInputOffset( int inputOffset )
	{
		this.inputOffset = inputOffset;
	}

	/**
	 * @return Returns the inputCount.
	 */
	public int getInputCount()
	{
		return inputCount;
	}

	/**
	 * @param inputCount The inputCount to set.
	 */
	public void setInputCount( int inputCount )
	{
		this.inputCount = inputCount;
	}

	/**
	 * @return Returns the discreteOffset.
	 */
	public int getDiscreteOffset()
	{
		return discreteOffset;
	}

	/**
	 * @param discreteOffset The discreteOffset to set.
	 */
	public void setDiscreteOffset( int discreteOffset )
	{
		this.discreteOffset = discreteOffset;
	}

	/**
	 * @return Returns the discreteCount.
	 */
	public int getDiscreteCount()
	{
		return discreteCount;
	}

	/**
	 * @param discreteCount The discreteCount to set.
	 */
	public void setDiscreteCount( int discreteCount )
	{
		this.discreteCount = discreteCount;
	}

	/**
	 * @return Flags enabled boolean
	 */
	public boolean isFlagsEnabled()
	{
		return flagsEnabled;
	}

	/**
	 * A method that sets the flags to be enabled
	 *
	 * @param flagsEnabled
	 */
	public void setFlagsEnabled( boolean flagsEnabled )
	{
		this.flagsEnabled = flagsEnabled;
	}

	/**
	 * @return Returns the autoConnect.
	 */
	public boolean isAutoConnect()
	{
		return autoConnect;
	}

	/**
	 * @param autoConnect The autoConnect to set.
	 */
	public void setAutoConnect( boolean autoConnect )
	{
		this.autoConnect = autoConnect;
	}

	/**
	 * @return Returns the debugMode.
	 */
	public boolean isDebugMode()
	{
		return debugMode;
	}

	/**
	 * @param debugMode The debugMode to set.
	 */
	public void setDebugMode( boolean debugMode )
	{
		this.debugMode = debugMode;
	}

	/**
	 * @return Returns the reconnect.
	 */
	public boolean isReconnect()
	{
		return reconnect;
	}

	/**
	 * @param reconnect The reconnect to set.
	 */
	public void setReconnect( boolean reconnect )
	{
		this.reconnect = reconnect;
	}

	/**
	 * @return Returns the flowControl.
	 */
	public String getFlowControl()
	{
		return flowControl;
	}

	/**
	 * @param flowControl The flowControl to set.
	 */
	public void setFlowControl( String flowControl )
	{
		this.flowControl = flowControl;
	}

	public String getParity()
	{
		return parity;
	}

	public void setParity( String arg )
	{
		parity = arg;
	}

	public String getBaudRate()
	{
		return baudRate;
	}

	public void setBaudRate( String arg )
	{
		baudRate = arg;
	}

	public String getDataBits()
	{
		return dataBits;
	}

	public void setDataBits( String arg )
	{
		dataBits = arg;
	}

	public String getStopBits()
	{
		return stopBits;
	}

	public void setStopBits( String arg )
	{
		stopBits = arg;
	}

	public String getWordOrder()
	{
		return wordOrder;
	}

	public void setWordOrder( String arg )
	{
		wordOrder = arg;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort( int arg )
	{
		port = arg;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost( String arg )
	{
		host = arg;
	}

	/**
	 * Copies every setting into the argument and returns that argument. The project table and
	 * column lists are not copied, and a null argument throws NullPointerException. A setting
	 * added to this class must also be added here or copies will keep the target's old value.
	 */
	public ModbusSettings copyTo( ModbusSettings arg )
	{
		arg.setTimeoutSeconds( timeoutSeconds );
		arg.setUnitId( unitId );
		arg.setEnabled( enabled );
		arg.setStartAddress( startAddress );
		arg.setHoldingRegisterCount( holdingRegisterCount );
		arg.setCoilOffset( coilOffset );
		arg.setCoilCount( coilCount );
		arg.setInputOffset( inputOffset );
		arg.setInputCount( inputCount );
		arg.setDiscreteOffset( discreteOffset );
		arg.setDiscreteCount( discreteCount );
		arg.setFlagsEnabled( flagsEnabled );
		arg.setAutoConnect( autoConnect );
		arg.setDebugMode( debugMode );
		arg.setReconnect( reconnect );
		arg.setConnectionType( connectionType );
		arg.setProtocol( protocol );
		arg.setFlowControl( flowControl );

		arg.setBaudRate( baudRate );
		arg.setParity( parity );
		arg.setDataBits( dataBits );
		arg.setStopBits( stopBits );
		arg.setWordOrder( wordOrder );

		arg.setPort( port );
		arg.setHost( host );
		arg.setPortName( portName );
		arg.setWordRegisters( wordRegisters );
		arg.setWordCount( wordCount );

		return arg;
	}

	public String getPortName()
	{
		return portName;
	}

	public void setPortName( String arg )
	{
		portName = arg;
	}

	public short getSlaveId()
	{
		return unitId;
	}

	public void setSlaveId( short arg )
	{
		unitId = arg;
	}

	public double getCycleTime()
	{
		return timeoutSeconds;
	}

	public void setCycleTime( double arg )
	{
		timeoutSeconds = arg;
	}

	public boolean isTracing()
	{
		return debugMode;
	}

	public void setTracing( boolean arg )
	{
		debugMode = arg;
	}

	public String getInterface()
	{
		return connectionType;
	}

	public String getInterfaceType()
	{
		return connectionType;
	}

	public void setInterfaceType( String arg )
	{
		connectionType = arg;
	}

	public String getPacketType()
	{
		return protocol;
	}

	public void setPacketType( String arg )
	{
		protocol = arg;
	}

	public String getSpeed()
	{
		return baudRate;
	}

	public void setSpeed( String arg )
	{
		baudRate = arg;
	}

	public String getRtsMode()
	{
		return flowControl;
	}

	public void setRtsMode( String arg )
	{
		flowControl = arg;
	}

	public int getHoldingBase()
	{
		return startAddress;
	}

	public void setHoldingBase( int arg )
	{
		startAddress = arg;
	}

	public int getInputBase()
	{
		return inputOffset;
	}

	public void setInputBase( int arg )
	{
		inputOffset = arg;
	}

	public int getInputRegisterCount()
	{
		return inputCount;
	}

	public int getDiscreteBase()
	{
		return discreteOffset;
	}

	public void setDiscreteBase( int arg )
	{
		discreteOffset = arg;
	}

	public int getCoilBase()
	{
		return coilOffset;
	}

	public void setCoilBase( int arg )
	{
		coilOffset = arg;
	}

	public boolean isSwapBytes()
	{
		return flagsEnabled;
	}

	public void setSwapBytes( boolean arg )
	{
		flagsEnabled = arg;
	}

	/**
	 * Little endian puts the low word of a 32/64-bit value first: word order "Low".
	 */
	public boolean isLittleEndian()
	{
		return "Low".equals( wordOrder );
	}

	public void setLittleEndian( boolean arg )
	{
		wordOrder = arg ? "Low" : "High";
	}

	public boolean isWordRegisters()
	{
		return wordRegisters;
	}

	public void setWordRegisters( boolean arg )
	{
		wordRegisters = arg;
	}

	public boolean isWordCount()
	{
		return wordCount;
	}

	public void setWordCount( boolean arg )
	{
		wordCount = arg;
	}

}
