/*
 * Holds one quiz entry: a breed name, the drawable resource id of its picture, and its index in
 * the resource arrays.
 */
package com.beldenix.dogbreedsquiz;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Dog {
	
	public String name;
	public int id_logo;
	public int id;
	
	public Dog (String name_, int id_logo_, int id_) {
		name = name_;
		id_logo = id_logo_;
		id = id_;
	}

    public Drawable getLogo (Context context) {
        return context.getResources().getDrawable(id_logo);
    }
	
	
}
