/*
 * Orders cities by first pinyin letter, putting "@" before every other letter and "#" after them,
 * and compares other letters as strings.
 */
package cn.torvozo.choisecity;

import java.util.Comparator;

public class PinyinComparator implements Comparator<City> {

	public int compare(City o1, City o2) {
		// 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
		// two of one group ("@" or "#" too) are equal
		if (o1.getFirstPY().equals(o2.getFirstPY())) {
			return 0;
		} else if (o1.getFirstPY().equals("@")||o2.getFirstPY().equals("#")) {
			return -1;
		} else if (o1.getFirstPY().equals("#")||o2.getFirstPY().equals("@")) {
			return 1;
		} else {
			return o1.getFirstPY().compareTo(o2.getFirstPY());
		}
	}

}
