/*
 * Builds the main screen for a USB serial link and a TCP link. It inflates the layout, fills the
 * inputs from the stored settings, and saves each edit back through a controller shared by all
 * instances. State changes from both links arrive through two sinks, which post redraws to the UI
 * thread. Each redraw locks or unlocks inputs, sets the status and info lines, and relabels the
 * connect buttons. onHide stops and drops the controller, and onShow rebuilds the whole screen,
 * which creates a new controller.
 */
package com.callelin.tcpuart;

import app.view.Window2;
import app.state.StateSink;
import app.tcp.TcpLink;
import app.usb.UsbSerialLink;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class TcpUartView extends Window2 {

	/**
	 * Static, so it outlives one view instance until onHide sets it to null; initViews creates one
	 * only when it is null, so rebuilds while the screen is shown reuse it.
	 */
	private static LinkController controller = null;
	
	/**
	 * These static view references are reassigned on every initViews call, after the layout is
	 * inflated again.
	 */
	private static TextView uartStateText;
	private static TextView uartInfoText;
	private static Button uartConnButton;
	private static TextView baudLabel;
	private static EditText baudEdit;

	private static TextView tcpStateText;
	private static TextView tcpInfoText;
	private static LinearLayout addressLayout;
	private static RadioButton clientRadio;
	private static RadioButton serverRadio;
	private static TextView addressLabel;
	private static EditText addressEdit;
	private static TextView portLabel;
	private static EditText portEdit;
	private static Button tcpConnButton;
	
	public TcpUartView() {
		super();
		initViews();
	}
	
	/**
	 * Rebuilds the TCP part of the screen from the link state; called on the UI thread from
	 * the state sink and from the radio listener.
	 */
	private void updateTcpState(TcpLink link) {
		// One state number drives both the locking and the labels below; the texts in the switch
		// show that states 4 to 7 belong to server mode.
		int tcpState = link.getState();
		
		// settings are locked while a client or server is active
		if(tcpState == 2 ||
				tcpState == 3 ||
				tcpState == 5 ||
				tcpState == 6 ||
				tcpState == 7) {
			clientRadio.setEnabled(false);
			serverRadio.setEnabled(false);
			addressLabel.setEnabled(false);
			addressEdit.setEnabled(false);
			portLabel.setEnabled(false);
			portEdit.setEnabled(false);
		}
		else {
			clientRadio.setEnabled(true);
			serverRadio.setEnabled(true);
			addressLabel.setEnabled(true);
			addressEdit.setEnabled(true);
			portLabel.setEnabled(true);
			portEdit.setEnabled(true);
		}

		// The info line is cleared first so that only the state 6 address list or an error can
		// fill it; the length check below then hides it when neither did.
		String tp = "";
		tcpInfoText.setText(tp);

		switch(tcpState) {
			case 0:
			case 1:
				tp = "(disconnected)";
				break;
			case 4:
				tp = "(server stopped)";
				break;
			case 2:
				tp = "(connecting...)";
				break;
			case 3:
				tp = "(connected, " + link.getAddress() + ":" + link.getPort() + ")";
				break;
			case 5:
				tp = "(server starting...)";
				break;
			case 6:
				// Several addresses arrive newline-separated and are joined with " | " under a
				// plural label, so "a\nb" shows as "this server IPs: a | b"; a null result leaves
				// the info empty.
				String addresses = getIPs();
				String info = "";
				if(addresses != null) {
					if(addresses.contains("\n")) {
						addresses = addresses.replaceAll("\n", " | ");
						info = "this server IPs: " + addresses;
					}
					else
						info = "this server IP: " + addresses;
				}
				tcpInfoText.setText(info);
				tp = "(waiting for client...)";
				break;
			case 7:
				tp = "(client on port " + link.getPort() + ")";
				break;
			default:
				tp = null;
				break;
		}
		
		tcpStateText.setText(tp);
		
		// The error is set last, so it replaces any address info written above.
		if(controller.getTcpErrorText() != null) {
			tp = "ERR: " + controller.getTcpErrorText();
			tcpInfoText.setText(tp);
		}
		
		if(tcpInfoText.length() == 0)
			tcpInfoText.setVisibility(View.GONE);
		else
			tcpInfoText.setVisibility(View.VISIBLE);
		
		// State 0 and any unlisted value leave btnText null, so the button keeps its previous
		// label.
		String btnText = null;
		
		// the address row is only shown in client mode
		if(tcpState == 4 ||
				tcpState == 5 || 
				tcpState == 6 ||
				tcpState == 7)
			addressLayout.setVisibility(View.GONE);
		else 
			addressLayout.setVisibility(View.VISIBLE);
		
		switch(tcpState) {
			case 4:
				btnText = "Start";
				break;
			case 5:
				btnText = "Stop";
				break;
			case 6:
				btnText = "Stop";
				break;
			case 7:
				btnText = "Stop";
				break;
			case 1:
				btnText = "Connect";
				break;
			case 2:
				btnText = "Disconnect";
				break;
			case 3:
				btnText = "Disconnect";
				break;
		}
		
		if(btnText != null)
			tcpConnButton.setText(btnText);
	}

	/**
	 * Rebuilds the UART part of the screen from the link state; manufacturer and product are
	 * each optional in the device line.
	 */
	private void updateUartState(UsbSerialLink link) {
		int uartState = link.getState();
		
		String tp = "";
		uartInfoText.setText(tp);
		
		switch(uartState) {
			case 0:
			case 1:
				tp = "(disconnected)";
				break;
			case 2:
				tp = "(connecting...)";
				break;
			case 3:
				tp = "(connected, " + link.getDetails() + ")";
				// Manufacturer and product are joined when both exist, and either one is shown
				// alone otherwise. A null manufacturer with product "P" gives "device: P", and
				// when both are null the line stays empty and is hidden unless an error is set.
				String manu = link.getManufacturer();
				String prod = link.getProduct();
				String info = "";
				if(manu == null) {
					if(prod != null)
						info = "device: " + prod;
				}
				else {
					if(prod == null)
						info = "device: " + manu;
					else
						info = "device: " + manu + " " + prod;
				}
				uartInfoText.setText(info);
				break;
			default:
				tp = null;
				break;
		}
		
		uartStateText.setText(tp);
		
		if(controller.getUartErrorText() != null) {
			tp = "ERR: " + controller.getUartErrorText();
			uartInfoText.setText(tp);
		}
		
		if(uartInfoText.length() == 0)
			uartInfoText.setVisibility(View.GONE);
		else
			uartInfoText.setVisibility(View.VISIBLE);
		
		// baud rate is locked while connecting or connected
		if(uartState == 2 || 
				uartState == 3) {
			baudLabel.setEnabled(false);
			baudEdit.setEnabled(false);
			// Unlike the TCP button, this label is set for every state: Disconnect for 2 and 3,
			// Connect for all others.
			tp = "Disconnect";
		}
		else {
			baudLabel.setEnabled(true);
			baudEdit.setEnabled(true);
			tp = "Connect";
		}
		uartConnButton.setText(tp);
	}

    /**
     * Collects every non-loopback IPv4 address from all interfaces, one per line, so two matches
     * come back as "a\nb". Returns null when nothing matches or when listing the interfaces throws
     * SocketException.
     */
    private static String getIPs() {
        String result=null;
        try {
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						if(result == null)
							result = inetAddress.getHostAddress();
						else
							result += "\n" + inetAddress.getHostAddress();
					}
				}
			}
        }
        catch (SocketException e) {
        }
        return result;
    }
	
	/**
	 * Adds or clears the keep-screen-on flag on the window of the inherited activity.
	 */
	private static void setAppKeepScreenON(boolean val) {
		if(val)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void initViews() {
		setAppKeepScreenON(true);
		
		// Removes earlier children so that a rebuild from onShow does not inflate a second copy of
		// the layout next to the first.
		removeAllViewsInLayout();

		layoutInflater.inflate(R.layout.layout_portrait, this);
		
		uartStateText = (TextView)findViewById(R.id.tv_uart_state);
		uartInfoText = (TextView)findViewById(R.id.tv_uart_info);
		baudLabel = (TextView)findViewById(R.id.tv_baud);
		baudEdit = (EditText)findViewById(R.id.et_baud);
		uartConnButton = (Button)findViewById(R.id.btn_uart_con_disc);

		
		tcpStateText = (TextView)findViewById(R.id.tv_tcp_state);
		tcpInfoText = (TextView)findViewById(R.id.tv_tcp_info);
		addressLayout = (LinearLayout)findViewById(R.id.ll_address);
		clientRadio = (RadioButton)findViewById(R.id.rb_client);
		serverRadio = (RadioButton)findViewById(R.id.rb_server);
		addressLabel = (TextView)findViewById(R.id.tv_address);
		addressEdit = (EditText)findViewById(R.id.et_address);
		portLabel = (TextView)findViewById(R.id.tv_port);
		portEdit = (EditText)findViewById(R.id.et_port);
		tcpConnButton = (Button)findViewById(R.id.btn_tcp_con_disc);
		

		TextView tv_uart_tcp = (TextView)findViewById(R.id.tv_cnt_uart_tcp);
		TextView tv_tcp_uart = (TextView)findViewById(R.id.tv_cnt_tcp_uart);
		ImageButton btn_about = (ImageButton)findViewById(R.id.btn_about);
		
		// A controller is created only on the first show or after onHide has dropped the previous
		// one.
		if(controller==null)
			controller = new LinkController(getSharedPreferences());

		
		// The radios are checked before their listener is attached near the end, so restoring the
		// saved role neither saves it again nor redraws the TCP section.
		if(controller.getTcpSettings().isClientChecked())
			clientRadio.setChecked(true);
		else
			serverRadio.setChecked(true);
		
		// Each sink reuses one Runnable and ignores the state it is given. It rereads the link
		// state on the UI thread, so the views are touched only there.
		controller.setTcpSink(new StateSink() {

			private Runnable tcpStateRunnable = new Runnable() {
				public void run() {
					if(controller != null)	// null once the screen was left (onHide)
						updateTcpState(controller.getTcpLink());
				}
			};

			@Override
			public void onStateChanged(int state) {
				activity.runOnUiThread(tcpStateRunnable);
			}
		});

		controller.setUartSink(new StateSink() {

			private Runnable uartStateRunnable = new Runnable() {
				public void run() {
					if(controller != null)
						updateUartState(controller.getUartLink());
				}
			};

			@Override
			public void onStateChanged(int state) {
				activity.runOnUiThread(uartStateRunnable);
			}

		});
		
		String tp;
		

		// The fields are filled before the text watchers are added below, so loading them does not
		// write the settings back.
		tp = "" + controller.getUsbSettings().getUsbBaud();
		baudEdit.setText(tp);

		addressEdit.setText(controller.getTcpSettings().getTcpAddress());
		
		addressEdit.setFilters(new InputFilter[] { new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Drops an insertion whose whole text is a single space, as when one is typed.
				// Returning null keeps any other insertion unchanged.
				if (source != null && " ".contains("" + source))  
					return "";
				else 
					return null;
			}
		} });
		
		tp = "" + controller.getTcpSettings().getTcpPort();
		portEdit.setText(tp);
		
		baudEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Empty or non-numeric text throws here and leaves the stored baud unchanged,
					// so clearing the field keeps the last number.
					controller.getUsbSettings().setUsbBaud(Integer.parseInt(s.toString()));
				}
				catch(NumberFormatException e) {
					e.printStackTrace(System.err);
				}
			}
		});

		addressEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke saves the raw text at once, with no validation.
				controller.getTcpSettings().setTcpAddress(s.toString());
			}
		});

		portEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The raw text is stored; getTcpPort falls back to 8080 when it does not parse.
				controller.getTcpSettings().setTcpPort(s.toString());
			}
		});

		uartConnButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same handler serves both the Connect and the Disconnect label; the
				// controller decides what a click does.
				controller.startUart(activity);
			}
		});
		
		tcpConnButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				controller.startTcp();
			}
		});
		
		
		CompoundButton.OnCheckedChangeListener radioListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isChecked skips the callback for a radio being unchecked, and a disabled radio
				// is ignored. After the role is saved, the TCP section is redrawn from the current
				// link state.
				if(isChecked && buttonView.isEnabled()) {
					if(buttonView == clientRadio) 
						controller.getTcpSettings().selectClient();
					else 
						controller.getTcpSettings().selectServer();
					updateTcpState(controller.getTcpLink());
				}
			}
		};
		
		clientRadio.setOnCheckedChangeListener(radioListener);
		serverRadio.setOnCheckedChangeListener(radioListener);

		// Called after all listeners are attached, and given the two counter views found above.
		controller.startRefresh(activity, tv_uart_tcp, tv_tcp_uart);
		
		btn_about.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new TcpUartAboutView().show();
			}
		});
	}

	@Override
	public void onHide() {
		// Stops the controller and drops it. Sink runnables still queued then see null and do
		// nothing, and the next initViews creates a new controller from the saved preferences.
		if(controller != null) {
			controller.stop();
		}
		controller = null;
	}

	@Override
	public void onShow() {
		// Popups are taken before initViews clears this layout and are added back afterwards.
		Window2[] popups = getPopups();
		initViews();
		addPopups(popups);
	}
	

}
