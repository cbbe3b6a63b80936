/*
 * Sorts a set of dotted IP strings into a new list, comparing their dot-separated parts as numbers
 * from left to right.
 */
package com.fenlanix.easyconfig.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class Utils {

	/**
	 * 将IP地址集合按地址大小排序
	 * 
	 * @param ips
	 *            IP地址集合
	 * @return 排好序的IP地址列表(ArrayList)
	 */
	public static List<String> setOrder(Set<String> ips) {
		ArrayList<String> list = new ArrayList<String>(ips);
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String ip1, String ip2) {
				String[] s1 = ip1.split("\\.");
				String[] s2 = ip2.split("\\.");
				for (int i = 0; i < s1.length && i < s2.length; i++) {
					int diff = Integer.parseInt(s1[i]) - Integer.parseInt(s2[i]);
					if (diff != 0) {
						return diff;
					}
				}
				// If all shared parts are equal, the address with fewer parts sorts first.
				return s1.length - s2.length;
			}
		});
		return list;
	}

}
