/*
 * Builds, sends and reads framed terminal commands over the streams ConnectTask opened. buildFrame
 * lays out a plain frame with a CRC-16, passes its inner bytes to hashEngine with the terminal MAC
 * and wraps the result in STX/ETX; writeToTerminal then writes it. readReply polls the shared
 * ReceiveBuffer until a whole frame appears, and hashEngine unwraps it. parseResponseFrame or
 * parseStatusFrame then check the status byte, length and CRC. Errors are recorded in
 * IsoHeaderConstants rather than thrown.
 */
package app.bluetooth;

import app.format.IsoHeaderConstants;
import app.ui.RdUtils;
import app.util.ByteUtils;
import app.device2.ReceiveBuffer;

import com.telvero.rdserivejni.RdsHashInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class TerminalProtocol {
	
	/**
	 * readReply uses this as its reply wait in milliseconds; BluetoothConnection sets it.
	 */
	public int portIndex = 0;
	public BluetoothConnection owner=null;
	
	public RdsHashInterface hashEngine = new RdsHashInterface();	
	/**
	 * Static: ConnectTask sets it on success and BluetoothState.releaseResources clears it, so
	 * every instance shares one link.
	 */
	public static InputStream input = null;
	public static OutputStream output = null;
	
	public TerminalProtocol(BluetoothConnection owner) {
		this.owner=owner;
	}
	
	// CRC-16 with polynomial 0x1021 and initial value 0, MSB first
	public final int crc16(byte[] data)
	{
		// When the incoming bit differs from bit 15 of the register, the shifted register is XORed
		// with 0x1021. Bits above 16 build up unmasked inside the loop, but they never reach the
		// bit 15 test, and the final mask drops them. Example: the single byte 0x80 gives 0x1021
		// after its first bit and 0x9188 after all eight.
		int result = 0;
		int temp = 0;
		
		for(byte aByte : data)
	    {  
	      for (int j = 0; j < 8; j++) {  
	           temp = (0x1 & (aByte >> (8 - (j + 1))));  
	           if ((((0x0001 & (result >> 15)) == 0x1) ? (0x1) : (0x0)) != 0)  
	             temp ^=  0x0001;  
	           result <<= 1;  
	           if (temp == 0x1) {  
	             result ^= (0x1021);   
	           }  
	         }  
	    }  
		return (result & 0xFFFF);	  
	}
	
	/**
	 * hashEngine unwraps the received bytes using the MAC that ConnectTask stored. The result must
	 * start with the status byte, and parseResponseFrame takes it from there.
	 */
	public final byte[] parseResponse(byte[] rspBuffer) {

		int rspLen = 0;

		// Parse the response frame
		byte[] response = hashEngine.ParseBTResponse(rspBuffer,
				IsoHeaderConstants.terminalMac.getBytes());
		rspLen = response.length;
		return parseResponseFrame(response);
	}
	
	/**
	 * Checks only that the offsets the two parsers use stay inside the array. A success frame
	 * needs status, length, data and 2 more bytes, so a length of 5 needs at least 12 bytes. A
	 * failure frame needs a length of at most 4 and at least 11 bytes. Any other status byte
	 * passes, and the parsers map it to {1}.
	 */
	private static boolean isWellFormed(byte[] response) {
		if(null==response || response.length<1){
			return false;
		}
		if(response[0]!=0x00 && response[0]!=0x01){
			return true;
		}
		if(response.length<5){
			return false;
		}
		int len = ((response[1] & 0xff) << 24) | ((response[2] & 0xff) << 16)
				| ((response[3] & 0xff) << 8) | (response[4] & 0xff);
		// A length with the top bit set reads as negative and is refused before it can size an
		// array.
		if(len<0){
			return false;
		}
		if(response[0]==0x00){
			return len <= response.length-7;
		}
		return len<=4 && response.length>=11;
	}
	
	/**
	 * Returns the data of a success frame, the 4 error bytes of a failure frame, or {1} for a
	 * malformed frame or unknown status. A CRC mismatch only sets linkErrorCode 134, and the data
	 * is still returned.
	 */
	private byte[] parseResponseFrame(byte[] response) {
		if(!isWellFormed(response)){
			return new byte[]{1};
		}
		
		byte[] pktData=null;
		
		byte[] statusByte=new byte[1];
		System.arraycopy(response, 0, statusByte, 0, statusByte.length);
		
		if(statusByte[0]==0x00){ //check for success				
			
			//read data length
			byte[] length=new byte[4];
			System.arraycopy(response, 1, length, 0, length.length);
			
			int dataLength = ((length[0] & 0xff) << 24);
			dataLength = dataLength | ((length[1] & 0xff) << 16);
			dataLength = dataLength | ((length[2] & 0xff) << 8);
			dataLength = dataLength | (length[3] & 0xff);
			// Example: length bytes 00 00 00 03 give 3, so the data sits at 5..7 and the CRC at
			// 8..9.
			pktData= new byte[dataLength];
						
			//read data 
			System.arraycopy(response, 5, pktData, 0, pktData.length);
			
			byte[] crcByte=new byte[2];
			System.arraycopy(response, 5+dataLength, crcByte, 0, crcByte.length);
			
			byte[] etxByte=new byte[1];
			System.arraycopy(response, dataLength+2+2, etxByte, 0, etxByte.length);
			
			// The CRC covers the status byte, the length and the data, which is every byte before
			// the CRC field.
			byte[] crcinput=new byte[statusByte.length+length.length+pktData.length];			
			System.arraycopy(statusByte, 0, crcinput, 0, statusByte.length);			
			System.arraycopy(length, 0, crcinput, 1, length.length);			
			System.arraycopy(pktData, 0, crcinput, 5, pktData.length);						
			int crcCal=crc16(crcinput);
						
			if(crcCal==Integer.parseInt(RdUtils.toHexString(crcByte),16)){
			}else {
				IsoHeaderConstants.linkErrorMessage="Crc mismatch";
				IsoHeaderConstants.linkErrorCode=134;
			}
					
			
		}else if(0x01== statusByte[0]){ //check for failure
			
			byte[] length=new byte[4];		
			byte[] errorCode=new byte[4];		
			byte[] crcByte=new byte[2];
			
			System.arraycopy(response, 1, length, 0, length.length);
			
			int errorLength = ((length[0] & 0xff) << 24) | ((length[1] & 0xff) << 16)
					| ((length[2] & 0xff) << 8) | (length[3] & 0xff);
			// errorCode is always 4 bytes: a shorter error length leaves its tail zero, and the
			// CRC below is still taken over all 4.
			System.arraycopy(response, 5, errorCode, 0, errorLength);
			
			// The CRC is read at the fixed offset 9, right after a 4-byte error field, whatever
			// the length says.
			System.arraycopy(response, 9, crcByte, 0, 2);
			
			byte[] crcinput=new byte[statusByte.length+length.length+errorCode.length];			
			
			System.arraycopy(statusByte, 0, crcinput, 0, statusByte.length);			
			System.arraycopy(length, 0, crcinput, 1, length.length);			
			System.arraycopy(errorCode, 0, crcinput, 5, errorCode.length);
			int crcCal=crc16(crcinput);
			
			pktData = errorCode;
						
			if(crcCal==Integer.parseInt(RdUtils.toHexString(crcByte),16)){
			}else {
				IsoHeaderConstants.linkErrorMessage="Crc mismatch";
				IsoHeaderConstants.linkErrorCode=134;
			}
					
			
		}else {
			pktData= new byte[1];
			pktData[0]=1;
		}
				
		return pktData;
	}
	
	public final byte[] parseResponseStatus(byte[] rspBuffer) {
		
		int rspLen = 0;
		
		// Parse the response frame
		byte[] response = hashEngine.ParseBTResponse(rspBuffer,
				IsoHeaderConstants.terminalMac.getBytes());
		rspLen = response.length;
		return parseStatusFrame(response);
	}
	
	/**
	 * Runs the same checks as parseResponseFrame, but a success frame yields {0} instead of its
	 * data. Callers therefore get {0}, the error bytes, or {1}.
	 */
	private byte[] parseStatusFrame(byte[] response) {
		if(!isWellFormed(response)){
			return new byte[]{1};
		}

		byte[] pktData=null;
		
		byte[] statusByte=new byte[1];
		System.arraycopy(response, 0, statusByte, 0, statusByte.length);
		
		if(statusByte[0]==0x00){ //check for success				
			
			//read data length
			byte[] length=new byte[4];
			System.arraycopy(response, 1, length, 0, length.length);
			
			int dataLength = ((length[0] & 0xff) << 24);
			dataLength = dataLength | ((length[1] & 0xff) << 16);
			dataLength = dataLength | ((length[2] & 0xff) << 8);
			dataLength = dataLength | (length[3] & 0xff);
			pktData= new byte[dataLength];
						
			//read data 
			System.arraycopy(response, 5, pktData, 0, pktData.length);
			
			byte[] crcByte=new byte[2];
			System.arraycopy(response, 5+dataLength, crcByte, 0, crcByte.length);
			
			byte[] etxByte=new byte[1];
			System.arraycopy(response, dataLength+2+2, etxByte, 0, etxByte.length);
			
			byte[] crcinput=new byte[statusByte.length+length.length+pktData.length];			
			System.arraycopy(statusByte, 0, crcinput, 0, statusByte.length);			
			System.arraycopy(length, 0, crcinput, 1, length.length);			
			System.arraycopy(pktData, 0, crcinput, 5, pktData.length);						
			int crcCal=crc16(crcinput);
			
			pktData= new byte[1];
			pktData[0]=0;
									
			if(crcCal==Integer.parseInt(RdUtils.toHexString(crcByte),16)){
			}else {
				IsoHeaderConstants.linkErrorMessage="Crc mismatch";
				IsoHeaderConstants.linkErrorCode=134;
			}
					
			
		}else if(0x01== statusByte[0]){ //check for failure
			
			byte[] length=new byte[4];		
			byte[] errorCode=new byte[4];		
			byte[] crcByte=new byte[2];
			
			System.arraycopy(response, 1, length, 0, length.length);
			
			int errorLength = ((length[0] & 0xff) << 24) | ((length[1] & 0xff) << 16)
					| ((length[2] & 0xff) << 8) | (length[3] & 0xff);
			System.arraycopy(response, 5, errorCode, 0, errorLength);
			
			System.arraycopy(response, 9, crcByte, 0, 2);
			
			byte[] crcinput=new byte[statusByte.length+length.length+errorCode.length];			
			
			System.arraycopy(statusByte, 0, crcinput, 0, statusByte.length);			
			System.arraycopy(length, 0, crcinput, 1, length.length);			
			System.arraycopy(errorCode, 0, crcinput, 5, errorCode.length);
			int crcCal=crc16(crcinput);
			
			pktData = errorCode;
						
			if(crcCal==Integer.parseInt(RdUtils.toHexString(crcByte),16)){
			}else {
				IsoHeaderConstants.linkErrorMessage="Crc mismatch";
				IsoHeaderConstants.linkErrorCode=134;
			}
					
			
		}else {
			pktData= new byte[1];
			pktData[0]=1;
		}
		
		return pktData;
	}
	
	/**
	 * Lays out STX, a 0x02 byte, a 4-byte length of 4 plus the data size, cmdId, dataFrameByte,
	 * datalen as two bytes high first, the data, a 2-byte CRC and ETX. datalen is written as given
	 * and need not match pktData. On an exception it records code 125 and returns pktData itself,
	 * which buildAndEncryptFrame detects by identity.
	 */
	public byte[] buildFrame(byte cmdId, byte[] pktData,int datalen, byte dataFrameByte){
		
		try{
			int pktLen =(pktData!=null)?pktData.length:0;
			// Example: 3 data bytes give 16 bytes, with the data at 10..12, the CRC at 13..14 and
			// ETX at 15.
			int bufferSize = 1 + 1 + 4 + 1 + 1 + 2 + pktLen + 2 + 1;
			
			byte[] buffer = new byte[bufferSize];

			int index = 0;

			// STX
			buffer[index] = 0x02;
			index++;
			
			// reserverd
			buffer[index] = 0x02;
			index++;
			
			// length
			byte[] pktDataLen = ByteUtils.intToBytes((1 + 1 + 2 + pktLen));
			System.arraycopy(pktDataLen, 0, buffer, index, pktDataLen.length);
			index += pktDataLen.length;
			
			buffer[index]=cmdId;
			index++;
			 
			//dataframe
			buffer[index]=dataFrameByte;
			index++;
			
			//len
			buffer[index]=(byte)(datalen>>8);
			index++;
			
			buffer[index]=(byte)(datalen&0xFF);
			index++;
			
			byte[] length=new byte[2];
			System.arraycopy(buffer, 8, length, 0, length.length);
			RdUtils.toHexString(length);
					
			// Data
			for (int i = 0; i<pktLen; i++) {
				buffer[index] = (byte) pktData[i];
				index++;
			}
			
			//crc
			byte[] crcInput=new byte[buffer.length-4];
			// Skips STX and stops before the CRC and ETX slots, so the CRC covers the byte after
			// STX through the data; with 3 data bytes that is indexes 1..12.
			System.arraycopy(buffer, 1, crcInput, 0, crcInput.length);
						
			int crc = crc16(crcInput);
			
			buffer[index]=(byte)(crc>>8);
			index++;
			
			buffer[index]=(byte)(crc&0xFF);
			index++;
			
			// ETX
			buffer[index] = 0x03;
			index++;
						
			String testCmd=RdUtils.toHexString(buffer);
			 
			// STX and ETX are removed before hashEngine transforms the frame. Its output gets a
			// fresh STX and ETX, which is the shape readReply looks for.
			byte[] bInput = new byte[buffer.length-2];
			System.arraycopy(buffer, 1, bInput, 0, bInput.length);						
			
			byte[] bBufOutput = hashEngine.generateFrame_BT_Request(bInput, IsoHeaderConstants.terminalMac.getBytes());
			
			byte[] data=new byte[bBufOutput.length+2];
			
			index=0;
			data[index] = 0x02;
			index++;
			
			for(byte pktByte :bBufOutput) {
				data[index] = pktByte;
				index++;
			}
					
			data[index] = 0x03;
			//ETX
			index++;
			
			testCmd=RdUtils.toHexString(data);
			
			return data;
			
		}catch(Exception ex){
			ex.printStackTrace();
			IsoHeaderConstants.linkErrorMessage="Exception occured while sending data to terminal :"+ex;
			IsoHeaderConstants.linkErrorCode = 125;
		}
		return pktData;
	}
		
	public boolean writeToTerminal(byte[] buffer, int len){
		try {
			boolean updSuccess = false;
			
			// With no open output stream nothing is written, and the call fails with code 119.
			if (null != TerminalProtocol.output) {
				try{
					TerminalProtocol.output.flush();
					TerminalProtocol.output.write(buffer, 0, len);
					updSuccess = true;
				}catch(Exception e){
					IsoHeaderConstants.linkErrorMessage = "unable to write command data to terminal ";
					IsoHeaderConstants.linkErrorCode=119;
					e.printStackTrace();
				}
			}
			
			if(updSuccess) {
				return true;
			}else {
				IsoHeaderConstants.linkErrorMessage = "unable to write command data to terminal ";
				IsoHeaderConstants.linkErrorCode=119;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			IsoHeaderConstants.linkErrorMessage="Exception occured while writing data to terminal :"+ex;
			IsoHeaderConstants.linkErrorCode = 120;
		}
		return false ;
	}
	
	public final void sendAbort() {

		byte[] pkt = new byte[1];
		pkt[0]=(byte)0xFF;	
		// Goes through owner.io, the TerminalProtocol that BluetoothConnection created, and writes
		// the single byte 0xFF.
		boolean updSuccess = owner.io.writeToTerminal(pkt, 1);
		
		if(!updSuccess){
			IsoHeaderConstants.linkErrorMessage = "unable to write command data to terminal ";
			IsoHeaderConstants.linkErrorCode=119;
		}	
	}

	/**
	 * The encrypted frame of a terminal command, as buildFrame makes it; null when it cannot be made.
	 */
	public byte[] buildAndEncryptFrame(byte terminalCommand, byte[] data, byte commandN) {
		byte[] frame = buildFrame(terminalCommand, data, data == null ? 0 : data.length, commandN);
		// buildFrame returns its own data argument only when it failed, so that identity means no
		// frame; with null data, a failure also gives null.
		return frame == data ? null : frame;
	}

	/**
	 * The payload of the terminal's reply to a command, or null when none came within portIndex ms.
	 */
	public byte[] readData(byte commandN) {
		return readReply();
	}

	/**
	 * The acknowledgement of a payload block, at least 4 bytes; 0 as a big-endian int means OK.
	 */
	public byte[] ReadDataFromBuffer() {
		byte[] reply = readReply();
		// A shorter reply is padded with zeros to 4 bytes, so the {1} from a malformed frame reads
		// as 01 00 00 00, which is not OK.
		return reply == null || reply.length >= 4 ? reply : Arrays.copyOf(reply, 4);
	}

	/**
	 * The terminal's answer to the printer-mode challenge; 1 in the first byte means success.
	 */
	public byte[] waitForChallengeCode() {
		return readReply();
	}

	/**
	 * Waits up to portIndex ms for a whole STX ... ETX frame in the receive buffer and parses it.
	 */
	private byte[] readReply() {
		// With portIndex 0 the buffer is still checked once, since the loop test comes after the
		// first pass.
		long end = System.currentTimeMillis() + portIndex;
		do {
			int count = ReceiveBuffer.receivedCount;
			byte[] buffer = ReceiveBuffer.receiveBuffer;
			// A frame counts as whole when it starts with STX, ends with ETX and the bytes between
			// come to a multiple of 16. For example, count 34 leaves 32. Only those inner bytes go
			// to parseResponse.
			if (count > 2 && buffer[0] == 0x02 && buffer[count - 1] == 0x03 && (count - 2) % 16 == 0) {
				try {
					return parseResponse(Arrays.copyOfRange(buffer, 1, count - 1));
				} catch (Exception e) {
					// not the whole frame yet
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		// A timeout or an interrupt sets code 130 and returns null.
		IsoHeaderConstants.linkErrorMessage = "no response from terminal";
		IsoHeaderConstants.linkErrorCode = 130;
		return null;
	}
}
