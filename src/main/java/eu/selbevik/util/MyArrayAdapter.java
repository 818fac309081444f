/*
 * Abstract list adapter backed by a Vector; subclasses build row views in getView using the shared
 * inflater. The mutators edit the Vector directly, and the adapter also exposes the Vector for
 * iteration.
 */
package eu.selbevik.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.Vector;

public abstract class MyArrayAdapter<T> extends BaseAdapter implements Iterable<T>
{
    private Vector<T> data;
    protected LayoutInflater inflater;

    public MyArrayAdapter(Context context) {
    	this.inflater = LayoutInflater.from(context);
        this.data = new Vector<T>();
    }

    /**
     * Stores the given Vector itself, so later changes through either reference are seen by both.
     */
    public MyArrayAdapter(Context context, Vector<T> v) {
    	this.inflater = LayoutInflater.from(context);
    	this.data = v;
    }

    /**
     * None of the mutators call notifyDataSetChanged, so a caller must do that for attached views
     * to refresh.
     */
    public void add(T t) {
        this.data.add(t);
    }

    public void clear() {
        this.data.clear();
    }

    public void remove(int idx) {
        this.data.remove(idx);
    }
    
    public void set(int idx, T t) {
    	this.data.set(idx, t);
    }

    public T get(int position) {
        return data.get(position);
    }    

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public Object getItem(int idx)
    {
        return get(idx);
    }

    @Override
    public long getItemId(int idx)
    {
        // The id is the position itself, so ids shift when earlier items are removed.
        return idx;
    }
    
    @Override
    public Iterator<T> iterator() {
    	// Vector's iterator throws ConcurrentModificationException if the data is changed other
    	// than through it during iteration.
    	return this.data.iterator();
    }

    

}
