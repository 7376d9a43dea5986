/*
 * Holds the connection state shared by ConnectTask, CloseTask and BluetoothConnection: the
 * adapter, socket, chosen device and the socket's streams. It also keeps a static status message
 * and code that ConnectTask sets before a failure is reported.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

@SuppressWarnings("deprecation")
@TargetApi(15)
public class BluetoothState {
	
	public BluetoothAdapter adapter=null;
	public BluetoothSocket socket=null;
	public BluetoothDevice device=null;
	
	public boolean deviceFound=false;
	/**
	 * ConnectTask overwrites this with the address of each bonded device it examines.
	 */
	public String address="00:0A:3A:2F:60:7D";
	
	public static InputStream inputStream = null;
	public static OutputStream outputStream = null;
	public Set<BluetoothDevice> bondedDevices =null;

	public boolean connected=false;

	public static String statusMessage=null;
	public static int statusCode=0;
	
	public BluetoothState(){
		this.connected=false;
		this.socket=null;
	}
	
	public void releaseResources(){
		
		try{
			//Free system resources
			this.bondedDevices=null;
			inputStream = null;
			outputStream = null;
			TerminalProtocol.input=null;
			TerminalProtocol.output=null;
			this.adapter=null;
			// Only the socket is closed here; the other fields just drop their references.
			if(null!=this.socket){
				this.socket.close();
				this.socket=null;
			}
		}catch(Exception e){
			statusMessage="Bluetooth connection closing error :" +e;
			statusCode=136;
		}
		
	}
	
	/**
	 * Ready means the default adapter is enabled and the connected flag is set; the socket itself
	 * is not checked.
	 */
	public boolean isReady(){
		boolean enabled=BluetoothAdapter.getDefaultAdapter().isEnabled();
		boolean ready=false;
		
		ready=(enabled && this.connected);
		return ready;
	}
}
