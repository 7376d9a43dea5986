/*
 * Connects to a paired terminal over Bluetooth and sends packets to it. The constructor ties a
 * per-instance TerminalProtocol to one static BluetoothState. connect starts a ConnectTask
 * together with a CloseTask watchdog. Progress and errors go back through the session, which must
 * be a DeviceController.
 */
package app.bluetooth;

import app.device2.CaptureTarget;
import app.device2.DeviceController;
import app.device2.ReceiveBuffer;

public class BluetoothConnection{
	
	public CaptureTarget session =null;
	public static BluetoothState sharedState=null;
	public TerminalProtocol io=null;	
	
	public BluetoothConnection(int portIndex, CaptureTarget session){
		this.session=session;
		if(null==sharedState){
			//create the shared connection state
			sharedState=new BluetoothState();
		}
		
		if(null==io){
			io=new TerminalProtocol(this);
		}	
				
		// This value is also the reply wait in milliseconds that TerminalProtocol.readReply uses.
		io.portIndex=portIndex;
	}
	
	public boolean isConnected(){
		return sharedState.isReady();
	}
	
	public final void disconnect(){
		try{			
			sharedState.connected=false;
			sharedState.releaseResources();			
		}catch(Exception e){
			
			reportError("Bluetooth Exception :"+e.getMessage(),115);
		}
	}
	
	public void connect() {
	
		if(null==sharedState){			
			//initial setup and configuration required
			sharedState=new BluetoothState();
			// Resets the fresh state and clears any streams left in TerminalProtocol before a
			// connect task is started.
			disconnect();
		}		
		
		if(!sharedState.isReady()){
			//connect to remote device
			ConnectTask connectTask=new ConnectTask(this,sharedState);
			connectTask.execute();
			
			//close on time out
			new CloseTask(sharedState,connectTask).execute();
			
		}else{
			DeviceController deviceController=(DeviceController)this.session;
			deviceController.helper.onProgress("Connected",2200);
		}
	
		return;
	}

	public void reportError(String msg,int errorcode){
		DeviceController deviceController=(DeviceController)this.session;
		deviceController.helper.onError(msg,errorcode);
	}
	
	public boolean sendPacket(int pktLen, byte[] pkt) {

		// The receive buffer is replaced before the write, so the reply to this packet is not
		// mixed with leftover bytes that readReply would otherwise inspect.
		ReceiveBuffer.receiveBuffer = new byte[192512];
		ReceiveBuffer.receivedCount = 0;

		return this.io.writeToTerminal(pkt, pktLen);		
	}
    
}
