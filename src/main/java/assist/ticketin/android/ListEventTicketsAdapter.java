/*
 * Backs a list view of ticket types, one row per EventTicket, with a count field and minus and
 * plus buttons that change that ticket's count in place. Each click re-reads items at the row's
 * position, so it acts on whatever list SetItems last installed, and then passes the whole list to
 * the OnTicketUpdateListener. The plus button adds one only while the count is below both the
 * per-user limit and the available amount, and otherwise shows a toast.
 */
package assist.ticketin.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

class ListEventTicketsAdapter extends BaseAdapter {   
	private ArrayList<EventTicket> items;
	private int layoutId;
	private Context context;
	private OnTicketUpdateListener listener;
	
	public ListEventTicketsAdapter(Context context, int layoutId, ArrayList<EventTicket> items, OnTicketUpdateListener listener) {  
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.listener = listener;    
	}
	
	public Context getContext(){
		return context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are stable only while the list order is
		// unchanged.
		return position;
	}
	
	/**
	 * Only swaps the list reference; redrawing the rows is left to the caller.
	 */
	public void SetItems(ArrayList<EventTicket> items){
		this.items = items;
	}
	
	/**
	 * True when at least one ticket has a positive count; false for an empty list.
	 */
	public boolean getSelectedCounter(){
		boolean rta = false;		
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTicketCount() > 0){
				rta = true;
			}
		}
		
		return rta;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// A recycled convertView is reused as is, so every field and click listener below is set
		// again on each bind.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutId, null);
		}       
		
		final EventTicket item = items.get(position);      
		
		if (item != null) { 
			TextView txtOptionList = (TextView)v.findViewById(R.id.txtOptionList);
			if (txtOptionList != null) {
				txtOptionList.setText(item.getTicketTypeName());
			}   	        
			TextView txtValueList = (TextView)v.findViewById(R.id.txtValueList);
			if (txtValueList != null) {
				txtValueList.setText(item.getCurrency() + " " + item.getPrice());
			} 	        	
			TextView txtAmountItem = (EditText)v.findViewById(R.id.etAmountItem);
			if (txtAmountItem != null) {
				txtAmountItem.setText(String.valueOf(item.getTicketCount()));
			}   	        
			Button btnRestAmountItem = (Button)v.findViewById(R.id.btnRestAmountItem);
			if (btnRestAmountItem != null) {
				btnRestAmountItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventTicket item = items.get(position);
						item.resTicketCount();

						if (listener != null){
							listener.OnTicketCountChangerd(items);
						}
					}
				});    	        	
			}   
			Button btnAddAmountItem = (Button)v.findViewById(R.id.btnAddAmountItem);
			if (btnAddAmountItem != null) {
				
				
				btnAddAmountItem.setOnClickListener(new View.OnClickListener() {  
					@Override
					public void onClick(View v) {
						EventTicket item = items.get(position);
						
						// With a limit of 4, availability of 2 and a count of 2, the inner check
						// finds the count equal to the availability and shows the "only 2" toast;
						// a count above the availability does nothing and shows no toast.
						if (item.getTicketCount() < item.getUserAmount()){
							if (item.getTicketCount() <= item.getAvailAmount()){
								if (item.getTicketCount() < item.getAvailAmount()){
									item.addTicketCount();
									if (listener != null){
										listener.OnTicketCountChangerd(items);
									}
								}else{
									Toast.makeText(getContext(), getContext().getString(R.string.there_are_only) + item.getAvailAmount() + getContext().getString(R.string.available_tickets), Toast.LENGTH_SHORT).show();
								}
							}
						}else{
							// Reached when the count has reached the per-user limit, so the count
							// shown equals or exceeds that limit.
							Toast.makeText(getContext(), getContext().getString(R.string.buy_no_more_than) + item.getTicketCount() + getContext().getString(R.string.tickets), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
		return v;
	}
}
