package Modem;

import com.cinterion.io.ATCommand;
import com.cinterion.io.ATCommandFailedException;
import com.cinterion.io.ATCommandListener;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class InputOutput 
{
	private ATListener listener = null;
	private ATCommand ATCmd = null;

	// configuration-file
	private String config_filename = "file:///A:/io.config";
	// user input
	private String inputport = "5,6,7,10";			//USERDEFINE InputPort
	// terminal output
	private String inputport_id = "";
	// userinput
	private String outputport = "";					//USERDEFINE OuputPort
	// terminal output
	private String outputport_id = "";
	
	
	// user input
	private String analoginput_readintervall = "1000"; 
	
	// analog input device settings
	private final int number_of_analog_inputs = 0;
	private final boolean use_input_position = true;
	
	//digital input variables
	private static short digi_inputs;
	/**
	 * Mirror of the output port. Every change sends the full mask, not a single bit.
	 */
	private short digi_outputs;
	
	//analog input presets and measurements
	private AnalogInput [] ana_input = null;
	
	// datatype to hold analog input variables
	class AnalogInput
	{
		public	int raw_value;			//raw value from adc
		public	int offset;				//offset in voltage
		public	int amplification;		//amplification factor given 0x1000 is 1
		public 	int value;				//voltage at this input -> INT(raw_value - offset) * amplification)
		public 	int scaling;			//max value to be scaled to
		public 	int scaled_value;		//scaled value
		
		AnalogInput()
		{
			raw_value = 0; offset = 0; amplification = 0x1000; value = 0; scaling = 0; scaled_value = 0; 
		}
	}

	class ATListener implements ATCommandListener 
	{

		/**
		 * Handles two URCs. ^SCPOL reports one input change and ^SRADC reports an ADC reading. Any
		 * parse error is caught and printed.
		 */
		public void ATEvent(String Event) 
		{
			try
			{
				System.out.println("URC-Event: " + Event);
				if(Event.indexOf("^SCPOL:") != -1)
				{
					int posColon;
					int posComma1;
					int posCR;
					if((posColon = Event.indexOf(":")) == -1)
						return;
					if((posComma1 = Event.indexOf(",",posColon)) == -1)
						return;
					if((posCR =Event.indexOf("\r\n",posColon)) == -1)
						return;
					int position = 0;
					String str_digi_in = Event.substring(posComma1+1,posCR);
					// Reads from two characters after the colon, so exactly one space is expected.
					// "^SCPOL: 3,1" sets bit 3, turning a mask of 0b0001 into 0b1001. The input port
					// reports the value of the whole port, which is stored as it is.
					position = Integer.parseInt(Event.substring(posColon+2,posComma1));
					short input = Short.parseShort(str_digi_in);
					if (Integer.toString(position).equals(inputport_id))
					{
						digi_inputs = input;
					}
					else if (input != 0)
					{
						digi_inputs |= 1<<position;
					}
					else
					{
						digi_inputs &= ~(1<<position);
					}
					System.out.println("Digitalinputs changed: " + digi_inputs);
				}
				else if(Event.indexOf("^SRADC:") != -1)
				{
					try
					{
						int posColon;
						int posComma1;
						int posComma2;
						int posCR;
						// get index to find ascii-string with number of new value, channel and measured value
						if((posColon = Event.indexOf(":")) == -1)
							return;
						if((posComma1 = Event.indexOf(",",posColon)) == -1)
							return;
						if((posComma2 = Event.indexOf(",",posComma1+1)) == -1)
							return;
						if((posCR =Event.indexOf("\r\n",posComma2)) == -1)
							return;
						// read channel, number of new value and measured value from ascii-string
						String str_channel = Event.substring(posColon+2,posComma1);
						String str_count = Event.substring(posComma1+1,posComma2);
						short count = Short.parseShort(str_count);
						String str_value = Event.substring(posComma2+1,posCR);
						// Format is "^SRADC: channel,count,value". Only a single value (count 1)
						// on channel 0 or 1 is stored, because ana_input has two entries.
						short channel = Short.parseShort(str_channel);
						// if number of vales is 1 and channel 0 oder 1 place measured value in raw-input-array
						if(count == 1 && channel >= 0 && channel <= 1)
							ana_input[channel].raw_value = Short.parseShort(str_value); 
					}
					catch(Exception e)
					{
						System.out.println(e.getMessage());
					}
				}
			}
			catch(Exception excp)
			{
				System.out.println(excp.getMessage());
			}
		}

		public void RINGChanged(boolean SignalState) {
		}

		public void DCDChanged(boolean SignalState) {
			System.out.println("DCD-Event: " + SignalState);
		}

		public void DSRChanged(boolean SignalState) {
			System.out.println("DSR-Event: " + SignalState);
		}

		public void CONNChanged(boolean SignalState) {
			System.out.println("CONN-Event: " + SignalState);
		}
		
	}
	
	//load io configuration - not very flexible ... needs to be changed
	private boolean load_configuration()
	{
		FileConnection fconn = null;
		DataInputStream is = null;
		int size_of_file = 0;
		int posStart = 0;
		int posEnd = 0;
		int posColon = 0;
		try
		{
			fconn = (FileConnection)Connector.open(config_filename);
			is = fconn.openDataInputStream();
			size_of_file = (int)fconn.fileSize();
        	System.out.println("Read " + size_of_file + " bytes of io config file");
        	// read file to byte array and convert to string
        	byte[] cfg = new byte[size_of_file];
        	is.readFully(cfg);
            String str_cfg = new String(cfg);
            // split string into key-value-pairs and parse value to significant variables
            while (posStart < size_of_file) 
            {
                posEnd = str_cfg.indexOf("\r\n", posStart);
                if (posEnd == -1) posEnd = size_of_file;
                String line = str_cfg.substring(posStart, posEnd);
                posColon = line.indexOf(":");
            	String key = line.substring(0, posColon);
                String val = line.substring(posColon + 1, posEnd - posStart);
            	// Keys are compared case-sensitively. Only these three are recognised and any
            	// other key is ignored.
            	if(key.compareTo("InputPort") == 0)
            		inputport = val.trim();
            	else if(key.compareTo("OutputPort") == 0)
            		outputport = val.trim();
            	else if(key.compareTo("AnalogInputReadIntervall") == 0)
            		analoginput_readintervall = val.trim();
                posStart = posEnd + 2;
            }
        	is.close();
            fconn.close();
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
			return false;
		}
		return true;
	}
	
	//return value in Millivolt
	public int GetAnalogInput(int channel)
	{
		// voltage is (raw_value - offset) * amplification / 4096
		ana_input[channel].value = ((ana_input[channel].raw_value - ana_input[channel].offset)*ana_input[channel].amplification)/4096;
		// The result is also kept in value. Raw 2000, offset 100 and amplification 0x2000 give
		// 1900*8192/4096 = 3800 mV. channel must be 0 or 1.
		return ana_input[channel].value; 
	}
	
	
	//return value scaled to max_scale
	//bCurrent selects a current input instead of a voltage input
	public int GetScaledAnalogInput(int channel, int max_scale, boolean bCurrent)
	{
		//if device is sink
		int val = ((ana_input[channel].raw_value - ana_input[channel].offset)*ana_input[channel].amplification)/4096;
		// val is in millivolts, using the same formula as GetAnalogInput.
		int retval = 0;
		// Below 800 mV returns -1. From 800 to 999 it returns 0. Above that, 1000 to 5000 mV maps
		// to 0..max_scale, so 3000 mV with max_scale 100 gives 50. Results are not clamped.
		if(bCurrent)			//current sink from 4-20 mA to m[eter]
		{
			if( val < 800)
				return -1;
			if( val < 1000)
				return retval;
			retval = (val - 1000)*max_scale/4000;
		}
		else					//vmeas sink from 0-5V to m[eter]
		{
			// 0 to 5000 mV maps to 0..max_scale, so 2500 mV with max_scale 10 gives 5.
			retval = val*max_scale/5000;
		}
		return retval; 
	}
	
	//check 1 or 0 of digital input
	public static boolean GetInput(int number)
	{
		// digi_inputs is static, so every instance shares it and the URC listener updates it.
		return (digi_inputs & (1<<number)) == (1<<number);
	}
	//check 1 or 0 of digital output
	public boolean GetOutput(int number)
	{
		return (digi_outputs & (1<<number)) == (1<<number);
	}
	//clear digital output
	public void ClearOutput(int number)
	{
		// Clears the bit locally first, then sends the whole output mask to the port. The bit
		// number is a position inside the output port. The local bit stays cleared even if the
		// command fails. Initialize() must have set outputport_id.
		digi_outputs &= ~(1<<number);
		try
        {
        	//send set general pupose-io-command
			String response = ATCmd.send("AT^SSIO="+outputport_id+","+digi_outputs+"\r");
			if(response.indexOf("ERROR") != -1)
				System.out.println("Error while activating polling for input port. Response was: " + response); 
        }
        catch(ATCommandFailedException excp)
        {
        	System.out.println(excp.getMessage());
        }
	}
	//set digital output
	public void SetOutput(int number)
	{
		// Sets the bit locally, then sends the whole mask with AT^SSIO. For example, with a mask
		// of 0b01, SetOutput(1) sends 3.
		digi_outputs |= 1<<number;
		try
        {
        	//send set general pupose-io-command
			String response = ATCmd.send("AT^SSIO="+outputport_id+","+digi_outputs+"\r");
			if(response.indexOf("ERROR") != -1)
				System.out.println("Error while activating polling for input port. Response was: " + response); 
        }
        catch(ATCommandFailedException excp)
        {
        	System.out.println(excp.getMessage());
        }

	}

	// initialize inputs and outputs
	public void Initialize()
	{
		// Order matters: open the GPIO driver, set the input pins to direction 0, group them into
		// a port, start polling, then set the output pins to direction 1 and make their port.
		int posEnd;
		int pos = 0;
		String pin;
		load_configuration();
        try
        {
			//activate general pupose-io-driver
			String response = ATCmd.send("AT^SPIO=1\r");
			if(response.indexOf("ERROR") != -1)
				System.out.println("Error while open general purpose io driver: response was: " + response);
			if(inputport.compareTo("") != 0)
			{
				//if input port is specified
				//configure pins in input port
				while(pos < inputport.length())
				{
					if((posEnd = inputport.indexOf(",",pos)) == -1)
						posEnd = inputport.length();
					pin = inputport.substring(pos, posEnd);
					response = ATCmd.send("AT^SCPIN=1,"+pin+",0\r");
					if(response.indexOf("ERROR") != -1)
						System.out.println("Error while configuring pin:" + pin + " response was: " + response); 
					pos = posEnd + 1;
				}
				// create input port 
				response = ATCmd.send("AT^SCPORT="+inputport+"\r");
    			if((pos = response.indexOf("^SCPORT:")) != -1)
    			{
    		    	// read input port id from response
    				int posCRLF = response.indexOf("\r\n",pos);
    				// The offset of 9 skips "^SCPORT:" plus one space. The id runs up to the next
    				// CRLF.
    				inputport_id = response.substring(pos+9,posCRLF);
    			}
    			else
    				System.out.println("Error while extracting input port id\n");
			}
			
			if(inputport_id.compareTo("") != 0)
			{				
				//if input port id is available
				//activate polling on input port
				response = ATCmd.send("AT^SCPOL=1,"+inputport_id+"\r");
				if(response.indexOf("ERROR") != -1)
					System.out.println("Error while activating polling for input port. Response was: " + response); 
			}
			else
			{
				// for older modems activate polling directly on every single input
				pos = 0;
				while(pos < inputport.length())
				{
					if((posEnd = inputport.indexOf(",",pos)) == -1)
						posEnd = inputport.length();
					pin = inputport.substring(pos, posEnd);
					response = ATCmd.send("AT^SCPOL=1,"+pin+"\r");
					if(response.indexOf("ERROR") != -1)
						System.out.println("Error while activating polling for pin:" + pin + " response was: " + response); 					
					// get current digital inputs
					pos = posEnd + 1;
					// pos has already moved past this pin, so the continue below cannot repeat the
					// same pin.
					response = ATCmd.send("AT^SGIO="+pin+"\r");
					System.out.println("Input pin: "+ pin + " response was: " + response);
					if(response.indexOf("SGIO: 1") == -1)
						continue;
					// On this path the bit index is the pin number itself.
					digi_inputs |= 1<<Short.parseShort(pin);
					System.out.println("Current Digital input: " + digi_inputs);
				}
			}
			
			//get inputport digital value
			response = ATCmd.send("AT^SGIO="+inputport_id+"\r");
			if((pos = response.indexOf("^SGIO:")) != -1)
			{
		    	// read digital input value from response
				int posCRLF = response.indexOf("\r\n",pos);
				// Skips the six characters of "^SGIO:". The trim removes the space before the
				// number.
				String str_digi_in = response.substring(pos+6,posCRLF);
				str_digi_in = str_digi_in.trim();
				digi_inputs = Short.parseShort(str_digi_in);
				System.out.println("Current Digital input: " + digi_inputs);
			}
			
			//configure output port
			pos = 0;
			if(outputport.compareTo("") != 0)
			{
				//configure pins
				while(pos < outputport.length())
				{
					if((posEnd = outputport.indexOf(",",pos)) == -1)
						posEnd = outputport.length();
					pin = outputport.substring(pos, posEnd);
					response = ATCmd.send("AT^SCPIN=1,"+pin+",1\r");					
					if(response.indexOf("ERROR") != -1)
						System.out.println("Error while configuring pin:" + pin + " response was: " + response); 
					pos = posEnd + 1;
				}
				// create output port
				response = ATCmd.send("AT^SCPORT="+outputport+"\r");
    			if((pos = response.indexOf("^SCPORT:")) != -1)
    			{
    				int posCRLF = response.indexOf("\r\n",pos);
    				outputport_id = response.substring(pos+9,posCRLF);
    			}
    			else
    				System.out.println("Error while extrating output port id\n");
			}
			
			//start periodic readings of the analog inputs
			for(int channel = 0; channel < ana_input.length; channel++)
			{
				response = ATCmd.send("AT^SRADC="+channel+",1,"+analoginput_readintervall+"\r");
				if(response.indexOf("ERROR") != -1)
					System.out.println("Error while starting analog input:" + channel + " response was: " + response); 
			}
        }
        catch(ATCommandFailedException excp)
        {
        	System.out.println(excp.getMessage());
        }

	}
	
	/**
	 * Reverse of Initialize: stop the analog readings, delete each port before releasing its pins,
	 * and close the GPIO driver last.
	 */
	public void DeInitialize()
	{
		try
        {
			//stop periodic readings of the analog inputs
			for(int channel = 0; channel < ana_input.length; channel++)
			{
				String response = ATCmd.send("AT^SRADC="+channel+",0\r");
				if(response.indexOf("ERROR") != -1)
					System.out.println("Error while stopping analog input:" + channel + " response was: " + response); 
			}
			if(inputport.compareTo("") != 0)
			{
				int pos = 0; int posEnd;
				String pin;
				//delete input port
				String response = ATCmd.send("AT^SDPORT="+inputport_id+"\r");
				if(response.indexOf("ERROR") != -1)
					System.out.println("Error while deleting input port id\n"); 
				//deactivate all input pins
				while(pos < inputport.length())
				{
					if((posEnd = inputport.indexOf(",",pos)) == -1)
						posEnd = inputport.length();
					pin = inputport.substring(pos, posEnd);
					response = ATCmd.send("AT^SCPIN=0,"+pin+",0\r");
					if(response.indexOf("ERROR") != -1)
						System.out.println("Error while closing pin:" + pin + " response was: " + response); 
					pos = posEnd + 1;
				}
			}
			if(outputport.compareTo("") != 0)
			{
				int pos = 0; int posEnd;
				String pin;
				//delete outputport
				String response = ATCmd.send("AT^SDPORT="+outputport_id+"\r");
				if(response.indexOf("ERROR") != -1)
					System.out.println("Error while deleting output port id\n"); 
				//deactivate all output pins
				while(pos < outputport.length())
				{
					if((posEnd = outputport.indexOf(",",pos)) == -1)
						posEnd = outputport.length();
					pin = outputport.substring(pos, posEnd);
					// Output pins are released with the same trailing 0 as the input pins.
					response = ATCmd.send("AT^SCPIN=0,"+pin+",0\r");
					if(response.indexOf("ERROR") != -1)
						System.out.println("Error while closing pin:" + pin + " response was: " + response); 
					pos = posEnd + 1;
				}
			}
			// close general purpose io-driver
			String response = ATCmd.send("AT^SPIO=0\r");
			if(response.indexOf("ERROR") != -1)
				System.out.println("Error while open general purpose io driver: response was: " + response); 
        }
		catch(ATCommandFailedException excp)
		{
        	System.out.println(excp.getMessage());
		}
	}
	
	public InputOutput()
	{       	
		try
		{            
			// create listener for URC events
			listener = new ATListener();
			// If this throws, ana_input stays null and the analog getters cannot be used.
			ATCmd = new ATCommand(false);  
			ATCmd.addListener(listener);
			ana_input = new AnalogInput[2];
			ana_input[0] = new AnalogInput();
			ana_input[1] = new AnalogInput();
        } 
		catch(ATCommandFailedException e)
		{
			System.out.println("InputOutput:" + e.getMessage());
        }		
	}
}
