/*
 * Opens the Bluetooth connection in the background: it checks the adapter, picks a bonded device,
 * opens an RFCOMM socket and stores its streams in BluetoothState. On the UI thread it then either
 * reports the stored status message and code through the owner, or hands the streams to
 * TerminalProtocol, starts a StreamReaderThread on the input and reports progress. CloseTask reads
 * the working flag to decide whether to cancel.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.text.TextUtils;
import app.ui.DallaVanConfig;

import app.device2.DeviceController;
import app.device2.StreamReaderThread;
import app.format.IsoHeaderConstants;

import java.net.SocketException;
import java.util.Iterator;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class ConnectTask extends AsyncTask<Void,Void,Boolean> {

	public BluetoothConnection owner=null;
	public BluetoothState state=null;
	public BluetoothAdapter bluetoothAdapter=null;	
	public boolean working=false;
	
	public ConnectTask(BluetoothConnection owner,BluetoothState state){
		this.owner=owner;
		this.state=state;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();		
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public Boolean doInBackground(Void... params) {

		boolean ret=true;
		// Set before any step, so a CloseTask that fires during the blocking connect sees the
		// attempt as still running.
		working=true;
		state.connected=false;
		
		try{
			//retrieve adapter
			if(null==bluetoothAdapter){
				// Each early failure sets a status code (111 to 114) and releases resources;
				// onPostExecute then passes that code to reportError.
				BluetoothState.statusMessage="This Device Does not Support Bluetooth";
				BluetoothState.statusCode=111;
				state.connected=false;
				state.releaseResources();
				return false;
			}else{
				state.adapter=bluetoothAdapter;
			}
			
			//check if bluetooth is enabled in device 
			if(!bluetoothAdapter.isEnabled()){
				BluetoothState.statusMessage="bluetooth disabled";
				BluetoothState.statusCode=112;
				state.connected=false;
				state.releaseResources();
				return false;
			}
			
			//List of paired devices
			state.bondedDevices=this.bluetoothAdapter.getBondedDevices();
			if(null==state.bondedDevices ){
				BluetoothState.statusMessage="unable to get bonded devices";
				BluetoothState.statusCode=113;
				state.connected=false;
				state.releaseResources();
				return false;
			}
			
			if(state.bondedDevices.size() > 0){
				for(Iterator<BluetoothDevice> deviceIterator= state.bondedDevices.iterator(); deviceIterator.hasNext();){
					state.device = deviceIterator.next();
					state.address=state.device.getAddress();
					// terminalMac is the address without colons, which TerminalProtocol passes to
					// hashEngine. It ends up holding the matched device's address, or the last one
					// examined when none matched.
					IsoHeaderConstants.terminalMac=state.address.replace(":","");
					// The device picked in BTDiscoverActivity, or else the first bonded Squirrel terminal.
					if(TextUtils.isEmpty(DallaVanConfig.bluetoothMac) ? state.device.getName().contains("SQRL") : state.address.equalsIgnoreCase(DallaVanConfig.bluetoothMac)){
						state.deviceFound=true;
						break;
					}else {
						state.deviceFound=false;
					}
				}
			}
			
			if(state.deviceFound){
				
				//remotedevice
				state.device = this.state.adapter.getRemoteDevice(state.address);
				
				//socket
		        final UUID sppUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				
		        //connect to remote device
				state.socket=(BluetoothSocket) state.device.createRfcommSocketToServiceRecord(sppUUID);
				// connect() blocks until the link is up or throws; a failure lands in the catch
				// below with the connected flag still false.
				state.socket.connect();
				
				state.connected=true;
				
				//cancel discovery
				if(state.adapter.isDiscovering()){
					state.adapter.cancelDiscovery();
				}
				
				BluetoothState.inputStream=state.socket.getInputStream();
				BluetoothState.outputStream=state.socket.getOutputStream();
				
			}else {
				BluetoothState.statusMessage="Device Not Paired";
				BluetoothState.statusCode=114;
				state.releaseResources();
				return false;
			}
		}catch(Exception e){
			// A SocketException also clears deviceFound and records code 116; any other exception
			// records code 115.
			if(e instanceof SocketException){
				state.deviceFound=false;
				state.connected=false;
				state.releaseResources();
				
				BluetoothState.statusMessage="Exception occured creating socket \n" +e;
				BluetoothState.statusCode=116;
			
			}else{
				//close socket and report error
				state.connected=false;
				state.releaseResources();
				
				BluetoothState.statusMessage="Bluetooth Exception :"+e;
				BluetoothState.statusCode=115;
			}		
			
			ret= false;
		}
		
		return ret;
	}

	@Override
	public void onPostExecute(Boolean result) {
		
		try{
			// Cleared first, so a CloseTask running later on the same UI thread treats the attempt
			// as finished.
			working=false;
			
			if(false==result){
				//connection not successful
				state.connected=false;
				
				owner.reportError(BluetoothState.statusMessage, BluetoothState.statusCode);
				
			}else{
				//connection successful
				
				//start bluetooth listener thread
				TerminalProtocol.input=BluetoothState.inputStream;
				// TerminalProtocol reads and writes through these static streams, so they are set
				// before the reader thread starts.
				TerminalProtocol.output=BluetoothState.outputStream;				
				new StreamReaderThread(TerminalProtocol.input).start();
				
                state.connected=true;
                
                DeviceController deviceController=(DeviceController)owner.session;
				deviceController.helper.onProgress("Device connected",2200);
			
			}
		}catch(Exception ex){
			// Any exception here, such as a ClassCastException from a session that is not a
			// DeviceController, is reported with code 115.
			owner.reportError("Bluetooth Exception :"+ex.getMessage(), 115);
		}

	}
		
}
