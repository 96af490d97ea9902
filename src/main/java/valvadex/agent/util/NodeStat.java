/*
 * Gathers one node's figures in public fields and label collections, then populate copies them
 * into a metric record's maps: labels become tags, everything else becomes fields. Callers fill
 * the fields and call the put methods first. populate does not change this object, so it can run
 * again after updates. The put methods keep the caller's collection itself, so later changes by
 * the caller show in the next populate.
 */
package valvadex.agent.util;

import java.util.HashMap;
import java.util.Map;

import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * What one node holds and has: the requests and limits of its running pods, its allocatable and
 * capacity, labels, conditions, addresses and system info.
 */
public class NodeStat {
	public String name;
	public long request_cpu;
	public long request_memory;
	public long limit_cpu;
	public long limit_memory;
	public long pods;
	public long alloctable_cpu;
	public long alloctable_memory;
	public long alloctable_pods;
	public long alloctable_ephemeral_storage;
	public long allocatable_gpu;
	public long capacity_gpu;
	public ListValue gpuAllocatableTypeList = new ListValue();
	public ListValue gpuAllocatableCountList = new ListValue();
	public ListValue gpuCapacityTypeList = new ListValue();
	public ListValue gpuCapacityCountList = new ListValue();
	/**
	 * Unlike the other counts this is a float. populate wraps it in a FloatValue because MapValue
	 * has no float put, and a float does not convert to long.
	 */
	public float capacityCpu;
	public long capacityMemory;
	public long capacityPods;
	public long capacityEphemeralStorage;
	public long creationTimestamp;
	public long age;
	/**
	 * These maps are copied into fresh MapValues at each populate, and every entry becomes a text
	 * value.
	 */
	public Map<String, String> condition = new HashMap<String, String>();
	public Map<String, String> addressInfo = new HashMap<String, String>();
	public Map<String, String> systemInfo = new HashMap<String, String>();
	public String status;
	public boolean unschedulable;

	/**
	 * These start empty, so without the put calls populate writes empty lists and adds no tags.
	 */
	private ListValue labelKeyList = new ListValue();
	private ListValue labelValueList = new ListValue();
	private Map<String, String> labels = new HashMap<String, String>();

	public void putLabelKeyList(ListValue keys) {
		labelKeyList = keys;
	}

	public void putLabelValueList(ListValue values) {
		labelValueList = values;
	}

	public void putLabel(Map<String, String> labels) {
		this.labels = labels;
	}

	/**
	 * The node labels into tags; every other value into fields, under its field name.
	 */
	public void populate(MapValue tags, MapValue fields) {
		// A label key already present in tags is overwritten but keeps its first position.
		labels.forEach(tags::put);
		// A null name or status becomes a null TextValue, which writeText later sends as an empty
		// text.
		fields.put("name", name);
		fields.put("request_cpu", request_cpu);
		fields.put("request_memory", request_memory);
		fields.put("limit_cpu", limit_cpu);
		fields.put("limit_memory", limit_memory);
		fields.put("pods", pods);
		fields.put("alloctable_cpu", alloctable_cpu);
		fields.put("alloctable_memory", alloctable_memory);
		fields.put("alloctable_pods", alloctable_pods);
		fields.put("alloctable_ephemeral_storage", alloctable_ephemeral_storage);
		fields.put("allocatable_gpu", allocatable_gpu);
		fields.put("capacity_gpu", capacity_gpu);
		fields.put("gpuAllocatableTypeList", gpuAllocatableTypeList);
		fields.put("gpuAllocatableCountList", gpuAllocatableCountList);
		fields.put("gpuCapacityTypeList", gpuCapacityTypeList);
		fields.put("gpuCapacityCountList", gpuCapacityCountList);
		fields.put("capacityCpu", new FloatValue(capacityCpu));
		fields.put("capacityMemory", capacityMemory);
		fields.put("capacityPods", capacityPods);
		fields.put("capacityEphemeralStorage", capacityEphemeralStorage);
		fields.put("creationTimestamp", creationTimestamp);
		fields.put("age", age);
		fields.put("condition", toMapValue(condition));
		fields.put("addressInfo", toMapValue(addressInfo));
		fields.put("systemInfo", toMapValue(systemInfo));
		fields.put("status", status);
		// The flag is sent as the text "true" or "false", not as a number.
		fields.put("unschedulable", String.valueOf(unschedulable));
		fields.put("labelKeyList", labelKeyList);
		fields.put("labelValueList", labelValueList);
	}

	/**
	 * Follows the HashMap's iteration order, which is not fixed, so keys may appear in any order.
	 */
	private static MapValue toMapValue(Map<String, String> map) {
		MapValue m = new MapValue();
		map.forEach(m::put);
		return m;
	}
}
