/*
 * Maps three-letter city codes to display names in English or Chinese, with the language chosen by
 * AppConfig.isChinese() on every call. Both LinkedHashMaps hold the same 21 codes inserted in the
 * same order. Because of that, the index of a name from getCityNames matches the index of its code
 * from getCityCodes in either language. Lookups by code ignore case, while lookups by name must
 * match exactly.
 */
package com.weltevio.bustracker.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CityNames {
	private static LinkedHashMap<String, String> englishNames;
	private static LinkedHashMap<String, String> chineseNames;
	static {
		englishNames = new LinkedHashMap<String, String>();
		englishNames.put("thb", "Intercity");
		englishNames.put("klc", "Keelung");
		englishNames.put("tpc", "Taipei");
		englishNames.put("ntc", "New Taipei");
		englishNames.put("tyc", "Taoyuan");
		englishNames.put("hcc", "Hsinchu");
		englishNames.put("mlc", "Miaoli");
		englishNames.put("tcc", "Taichung");
		englishNames.put("noc", "Nantou");
		englishNames.put("zhc", "Changhua");
		englishNames.put("ync", "Yunlin");
		englishNames.put("cyc", "Chiayi");
		englishNames.put("tnc", "Tainan");
		englishNames.put("khc", "Kaohsiung");
		englishNames.put("ptc", "Pingtung");
		englishNames.put("ttc", "Taitung");
		englishNames.put("hlc", "Hualian");
		englishNames.put("ylc", "Yilan");
		englishNames.put("phc", "Penghu");
		englishNames.put("kmc", "Kinmen");
		englishNames.put("lcc", "Lienchiang");
		
		chineseNames = new LinkedHashMap<String, String>();
		chineseNames.put("thb", "客運");
		chineseNames.put("klc", "基隆");
		chineseNames.put("tpc", "台北");
		chineseNames.put("ntc", "新北");
		chineseNames.put("tyc", "桃園");
		chineseNames.put("hcc", "新竹");
		chineseNames.put("mlc", "苗栗");
		chineseNames.put("tcc", "台中");
		chineseNames.put("noc", "南投");
		chineseNames.put("zhc", "彰化");
		chineseNames.put("ync", "雲林");
		chineseNames.put("cyc", "嘉義");
		chineseNames.put("tnc", "台南");
		chineseNames.put("khc", "高雄");
		chineseNames.put("ptc", "屏東");
		chineseNames.put("ttc", "台東");
		chineseNames.put("hlc", "花蓮");
		chineseNames.put("ylc", "宜蘭");
		chineseNames.put("phc", "澎湖");
		chineseNames.put("kmc", "金門");
		chineseNames.put("lcc", "連江");
	}
	
	/**
	 * The code is lowercased before lookup, so "TPC" finds "tpc" and gives "Taipei" in English or
	 * "台北" in Chinese. An unknown code returns the placeholder "－－".
	 */
	public static String getCityName(String cityCode) {
		if (AppConfig.isChinese()) {
			return chineseNames.containsKey(cityCode.toLowerCase()) ? chineseNames.get(cityCode.toLowerCase()) : "－－";
		} else {
			return englishNames.containsKey(cityCode.toLowerCase()) ? englishNames.get(cityCode.toLowerCase()) : "－－";
		}
	}
	
	/**
	 * Performs a linear search over the current language's names and needs an exact,
	 * case-sensitive match. A name from the other language therefore returns "".
	 */
	public static String getCityCode(String cityName) {
		if (AppConfig.isChinese()) {
			for (String code : chineseNames.keySet()) {
				if (cityName.equals(chineseNames.get(code))) {
					return code;
				}
			}
		} else {
			for (String code : englishNames.keySet()) {
				if (cityName.equals(englishNames.get(code))) {
					return code;
				}
			}
		}
		return "";
	}
	
	/**
	 * Copies the names into an array in insertion order.
	 */
	public static String[] getCityNames() {
		if (AppConfig.isChinese()) {
			String[] names = new String[chineseNames.size()];
			int index = 0;
			for (String name : chineseNames.values()) {
				names[index++] = name;
			}
			return names;
		} else {
			String[] names = new String[englishNames.size()];
			int index = 0;
			for (String name : englishNames.values()) {
				names[index++] = name;
			}
			return names;
		}
	}
	
	/**
	 * Takes the keys from chineseNames, but both maps share the same keys, so the result does not
	 * depend on the language.
	 */
	public static List<String> getCityCodes() {
		List<String> codes = new ArrayList<String>();
		for (String code : chineseNames.keySet()) {
			codes.add(code);
		}
		return codes;
	}
}
