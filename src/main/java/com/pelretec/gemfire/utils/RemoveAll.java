/*
 * Removes a batch of keys from a partitioned region by running the same function on a set of
 * members, where each member destroys only the keys whose bucket it holds locally. onRegion packs
 * the region name and key collection into a map under REGION_NAME and KEYS_TO_DELETE, and execute
 * reads them back from that map. init caches the distributed system and member in fields, and
 * createEvent reads them to stamp each destroy event, so init must run first. Errors are printed,
 * and every run ends by sending true.
 */
package com.pelretec.gemfire.utils;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.EntryNotFoundException;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.execute.Execution;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.distributed.DistributedSystem;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.EntryEventImpl;
import com.gemstone.gemfire.internal.cache.EventID;
import com.gemstone.gemfire.internal.cache.ForceReattemptException;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RemoveAll extends FunctionAdapter {

	/**
	 * Argument-map keys shared by onRegion, which writes them, and execute, which reads them.
	 */
	public static final String REGION_NAME = "regionName";
	public static final String KEYS_TO_DELETE = "keys";
	/**
	 * Set once by init; createEvent uses it to build an EventID for each event.
	 */
	private DistributedSystem ds;
	private DistributedMember dm;

	@Override
	public void execute(FunctionContext functionContext) {

		try {
			Map args = (Map) functionContext.getArguments();
			// A missing or non-String region name yields null, and the run then deletes nothing.
			String regionName = safeGetArg(REGION_NAME, args);
			Collection keys = null;
			Object currArg = args.get(KEYS_TO_DELETE);
			if (currArg != null) {
				// A value that is not a Collection is ignored, which leaves keys null so nothing
				// is removed.
				if (currArg instanceof Collection) {
					keys = (Collection) currArg;
				}
			}

			if (keys != null) {
				if (regionName != null) {
					// Must come before createEvent, which reads ds and dm.
					init();

					try {
						Cache cache = CacheFactory.getAnyInstance();
						// A region that is not partitioned fails this cast, and a missing one
						// leaves pr null so the first key raises NullPointerException; either is
						// caught and printed below.
						PartitionedRegion pr = (PartitionedRegion) cache.getRegion(regionName);

						// Only keys whose bucket is hosted on this member are destroyed here
						for (Object key : keys) {
							// A null bucket means this member does not host the key's bucket, so
							// the key is left to another member.
							BucketRegion br = pr.getDataStore().getLocalBucketByKey(key);
							if (br != null) {
								EntryEventImpl event = createEvent(br, key);
								try {
									pr.getDataStore().destroyLocally(br.getId(), event, null);
								} catch (EntryNotFoundException e) {
									// already gone, nothing to remove
								} catch (ForceReattemptException e) {
									// The wrapped exception leaves the loop and is caught below,
									// so the keys after it are not attempted on this member.
									throw new FunctionException(e);
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		// Reached after any caught error as well, so callers always get true.
		functionContext.getResultSender().lastResult(true);
	}

	public void init() {
		// ds is filled first because dm is read from it.
		if (ds == null) {
			ds = CacheFactory.getAnyInstance().getDistributedSystem();
		}
		if (dm == null) {
			dm = ds.getDistributedMember();
		}
	}

	private EntryEventImpl createEvent(BucketRegion br, Object key) {
		// Builds a DESTROY event with no new value and no callback argument, originating from this
		// member.
		EntryEventImpl event = EntryEventImpl.create(br, Operation.DESTROY, key, null/* newValue */,
				null/* callbackArgument */, true, this.dm);
		// Each key gets a fresh EventID.
		event.setEventId(new EventID(this.ds));
		return event;
	}

	@Override
	public String getId() {
		// onRegion executes the function by this id, so it must be registered under the class name
		// on each target member.
		return RemoveAll.class.getName();
	}

	@Override
	public boolean optimizeForWrite() {
		return true;
	}

	private String safeGetArg(String key, Map map) {
		String returnValue = null;
		Object obj = map.get(key);
		if (obj != null) {
			if (obj instanceof String) {
				returnValue = (String) obj;
			}
		}
		return returnValue;
	}

	/**
	 * Sends the removal to every member and returns without reading any result.
	 */
	public static void onRegion(String regionName, Collection keys) {
		Cache cache = CacheFactory.getAnyInstance();

		Map map = new HashMap();
		map.put(RemoveAll.REGION_NAME, regionName);
		map.put(RemoveAll.KEYS_TO_DELETE, keys);
		// Send to every member, including this one
		HashSet<DistributedMember> members = new HashSet<DistributedMember>(cache.getMembers());
		// The HashSet keeps this member from being targeted twice if getMembers already listed it.
		members.add(cache.getDistributedSystem().getDistributedMember());

		Execution fnExecutor = FunctionService.onMembers(members).withArgs(map);
		fnExecutor.execute(RemoveAll.class.getName());
	}

}
