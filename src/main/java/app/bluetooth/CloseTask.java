/*
 * Acts as a five-second watchdog for a ConnectTask. It sleeps in the background, then on the UI
 * thread cancels the connect task if that task is still working and the state is not ready, and
 * drops the shared streams.
 */
package app.bluetooth;

import android.os.AsyncTask;

@SuppressWarnings("deprecation")
public class CloseTask extends AsyncTask<Void,Void,Void> {

	public BluetoothState state=null;
	public ConnectTask connectTask=null;

	public CloseTask(BluetoothState state,ConnectTask connectTask){
		this.state=state;	
		this.connectTask=connectTask;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		
		try{
			Thread.sleep(5000);
		}catch(Exception e){
		}
		
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		
		try{
				
			if(null==connectTask){
				return;
			}
		
			// working is cleared in ConnectTask.onPostExecute, so false here means the attempt has
			// already finished.
			if(false==connectTask.working){				
				return;
			} else if(state.isReady()){
				return;
			} else {
				while(connectTask!=null && connectTask.isCancelled()==false){
					connectTask.cancel(true);
				}
				
				if(null!=state){
					BluetoothState.inputStream=null;
					BluetoothState.outputStream=null;
					TerminalProtocol.input=null;
					TerminalProtocol.output=null;
					state.socket=null;
				}
			}
		}catch(Exception e){
		}
	
		return;
	}

}
