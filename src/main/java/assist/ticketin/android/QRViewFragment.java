/*
 * Builds the page in code, with no layout file: a vertical, centred column with the code image on
 * top and the same code string as text below it. The fields are plain fields set through the
 * setters after construction and read only in onCreateView, so they must be set before the view is
 * created. eventTicketID, eventTicketState and eventTicketType are stored but not read here.
 */
package assist.ticketin.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import assist.ticketin.android.bitmaputils.Utils;
import assist.ticketin.android.qrcodeutils.QRCodeEncoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * One page of QRCodeViewer's pager: a ticket's code drawn from its code string. Code type 2 is a
 * bar code (CODE_128 of barCode); any other type is a QR code of qrCode.
 */
public class QRViewFragment extends Fragment {
	public static final int CODE_TYPE_BAR = 2;

	private int eventTicketID;
	private int eventTicketState;
	private String qrCode;
	private String barCode;
	private String eventTicketType;
	private int codeType;

	public QRViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout page = new LinearLayout(getActivity());
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);

		// With the default codeType 0 the page draws the QR code.
		boolean isBarCode = codeType == CODE_TYPE_BAR;
		String code = isBarCode ? barCode : qrCode;
		// The side passed to the encoder is three quarters of the screen's shorter side. On a 720
		// by 1280 display that is 540, so a QR code is asked for at 540 by 540 and a bar code at
		// 540 by 270.
		int size = Utils.computeLongestImageSize(getActivity().getWindowManager());
		ImageView imgCode = new ImageView(getActivity());
		imgCode.setAdjustViewBounds(true);
		try {
			// The format goes in by its enum name, which QRCodeEncoder turns back with
			// BarcodeFormat.valueOf; the null bundle and the type string are ignored by the
			// encoder.
			QRCodeEncoder encoder = new QRCodeEncoder(code, null, "TEXT_TYPE",
					(isBarCode ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE).toString(), size);
			Bitmap bitmap = encoder.encodeAsBitmap();
			imgCode.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		page.addView(imgCode);

		TextView txtCode = new TextView(getActivity());
		txtCode.setGravity(Gravity.CENTER);
		txtCode.setText(code);
		page.addView(txtCode);
		return page;
	}

	public void setEventTicketnID(int eventTicketID) {
		this.eventTicketID = eventTicketID;
	}

	public void setEventTicketState(int eventTicketState) {
		this.eventTicketState = eventTicketState;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public void setEventTicketType(String eventTicketType) {
		this.eventTicketType = eventTicketType;
	}

	public void setCodeType(int codeType) {
		this.codeType = codeType;
	}
}
