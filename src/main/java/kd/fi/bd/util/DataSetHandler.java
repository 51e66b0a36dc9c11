/*
 * Copies the rows of each DataSet from the iterator, in iteration order, into one builder made
 * from the algo key and rowMeta. It then builds a single combined DataSet, so every input's
 * columns should follow rowMeta.
 */
package kd.fi.bd.util;

import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;

public class DataSetHandler {
	/**
	 * 合并多个DataSet的数据为一个DataSet
	 * @param rowMeta 行数据结构元数据
	 * @param dataSets 需要合并的数据集迭代器
	 * @return 返回合并后的新数据集
	 */
	public static DataSet merge(String algoKey,RowMeta rowMeta, Iterator<DataSet> dataSets) {
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
		// 遍历所有待合并的数据集，返回合并后的新数据集
		while (dataSets.hasNext()) {
			dataSets.next().forEach(builder::append);
		}
		return builder.build();
	}
}
