package com.symevio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesManagerTest {

	@Test
	public void listsReadBackWholeInBothSavedFormsAndAnUnsavedListIsEmpty() {
		SharedPreferencesManager saved = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
		// The URLs contain "&" and "=" but no ", ", so splitting keeps each one whole.
		String[] urls = {"http://127.0.0.1/report?adi=1&type=show", "http://127.0.0.1/report?adi=2&type=show"};

		// Saved in the List.toString() form.
		saved.setSharedPreference("failData", Arrays.asList(urls));
		// Saved in the Arrays.toString() form, which is the same text.
		saved.putExtra("ed", Arrays.toString(urls));

		assertArrayEquals(urls, saved.getSharedPreference("failData"));
		assertArrayEquals(urls, saved.getSharedPreference("ed"));
		// A key never saved reads as an empty array, not as one empty item.
		assertEquals(0, saved.getSharedPreference("ei").length);
	}
}
