/*
 * Feeds a ViewPager one QRViewFragment per QRCodes entry, copying the entry's ticket ID, state, QR
 * code, bar code, ticket type and code type into a new fragment on each getItem call. The list is
 * held in a static field, so building a second adapter replaces the list that every instance
 * reads. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged rebuilds all pages,
 * and destroyItem also removes the fragment from its manager.
 */
package assist.ticketin.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	private Context _context;

	private static ArrayList<QRCodes> QRs;
	

	public ViewPagerAdapter(Context context, FragmentManager fm, ArrayList<QRCodes> ListQRs) {
		super(fm);

		this.QRs = ListQRs;
		this._context = context;
		
	}

	@Override
	public Fragment getItem(int position) {
		// Get fragment to show based on position

		QRViewFragment f = new QRViewFragment();
		

		// Scans the whole list for the matching index; a position outside 0..size-1 yields a
		// fragment with no values set.
		for (int i = 0; i < QRs.size(); i++) {


			if(i == position){			
				QRCodes qr = QRs.get(i);

				f.setEventTicketnID(qr.getEventTicketID());
				f.setEventTicketState(qr.getEventTicketState());	
				f.setQrCode(qr.getQrCode());	
				f.setBarCode(qr.getBarCode());	
				f.setEventTicketType(qr.getEventTicketType());
				f.setCodeType(qr.getCodeType());
			}
		}

		return f;
	}

	@Override
	public int getCount() {
		return QRs.size();
	}
    
    @Override  
    public void destroyItem(ViewGroup container, int position, Object object) {  
          super.destroyItem(container, position, object);  
          FragmentManager manager = ((Fragment) object).getFragmentManager();  
          FragmentTransaction trans = manager.beginTransaction();  
          trans.remove((Fragment) object);  
          // The removal goes through even if the activity state was already saved, where a plain
          // commit would throw.
          trans.commitAllowingStateLoss();  
    }  

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


}
