/*
 * In-memory account index built from RoaringBitmaps in which each bit position is an account
 * index: per-org use and exclusion bitmaps, a global bitmap, number, assist type and date bitmaps,
 * yes or no flag bitmaps, and an account number tree. A loader fills an empty instance through the
 * BitMapRepoBuilder add methods and compresses it with runOptimize; create instead reloads a whole
 * serialized instance from a local file, downloading it first when absent. Queries then read
 * through BitMapRepo, and most getters hand back the stored bitmap itself, so a caller that
 * mutates one changes the repo.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.exception.MemoryCalException;
import kd.fi.bd.interfaces.service.account.imc.IMCFileService;
import kd.fi.bd.interfaces.service.account.imc.model.AccountTree;
import kd.fi.bd.interfaces.service.account.imc.model.IMCProp;

import org.roaringbitmap.RoaringBitmap;

public class BitMapRepoImpl implements BitMapRepo, BitMapRepoBuilder, Serializable {

    private static final long serialVersionUID = -2867844627069877376L;

    private static final Log LOG = LogFactory.getLog(BitMapRepoImpl.class);

    /**
     * Package prefixes whose classes the filtered stream in create may resolve; a class from any
     * other package fails the read, so a new field type from another package needs its prefix
     * added here.
     */
    private static final String[] DESERIALIZE_PACKAGES = {
        "java.lang.", "java.util.", "org.roaringbitmap.", "kd.fi.bd."
    };

    /**
     * Maps an org id to the indexes of accounts that org uses; orgExcBitMap below has the same
     * shape for excluded orgs.
     */
    private final Map<Long, RoaringBitmap> orgBitMap;

    private final Map<Long, RoaringBitmap> orgExcBitMap;

    private final RoaringBitmap globalAccountBitMap;

    private final Map<String, RoaringBitmap> numberBitMap;

    private final AccountTree accountTree;

    private final Map<String, RoaringBitmap> assistTypeBitMap;

    /**
     * TreeMaps keep dates in key order so the date queries can take an inclusive head or tail
     * range.
     */
    private final TreeMap<Date, RoaringBitmap> startDateBitMap;

    private final TreeMap<Date, RoaringBitmap> endDateBitMap;

    private final RoaringBitmap leafBitMap;

    private final RoaringBitmap freezeBitMap;

    private final RoaringBitmap enableBitMap;

    private final RoaringBitmap journalBitMap;

    private final RoaringBitmap bankBitMap;

    private final RoaringBitmap cashBitMap;

    private final RoaringBitmap cashEquivalentBitMap;

    private final RoaringBitmap manualBitMap;

    /**
     * Filled by initIsAssistBitMap as the union of all assist type bitmaps, and also reachable
     * through addBinaryBitMap with IS_ASSIST.
     */
    private final RoaringBitmap isAssistBitMap;

    /**
     * All containers start empty and are final, so the builder methods only ever add into them.
     */
    public BitMapRepoImpl() {
        this.orgBitMap = new HashMap<>();
        this.orgExcBitMap = new HashMap<>();
        this.globalAccountBitMap = new RoaringBitmap();
        this.numberBitMap = new HashMap<>();
        this.accountTree = new AccountTree();
        this.assistTypeBitMap = new HashMap<>();
        this.startDateBitMap = new TreeMap<>();
        this.endDateBitMap = new TreeMap<>();
        this.leafBitMap = new RoaringBitmap();
        this.freezeBitMap = new RoaringBitmap();
        this.enableBitMap = new RoaringBitmap();
        this.journalBitMap = new RoaringBitmap();
        this.bankBitMap = new RoaringBitmap();
        this.cashBitMap = new RoaringBitmap();
        this.cashEquivalentBitMap = new RoaringBitmap();
        this.manualBitMap = new RoaringBitmap();
        this.isAssistBitMap = new RoaringBitmap();
    }

    /**
     * Looks for the local file for this account table and version and, if it is absent, downloads
     * and decompresses it, returning empty when that throws. The second exists check covers a
     * download that finishes without producing the file. Any IO or class error while reading is
     * logged and also yields empty, so callers must handle Optional.empty().
     */
    public static Optional<BitMapRepoImpl> create(long accTableId, long initVersion) {
        File localFile = new File(IMCFileService.getFullDataLocalFilePath(accTableId, initVersion));
        if (!localFile.exists()) {
            try {
                IMCFileService.downLoadAndDecompressFromRemote(accTableId, initVersion);
            } catch (Exception e) {
                LOG.error("IMC-LOG:Download and decompress failed", e);
                return Optional.empty();
            }
        }
        if (!localFile.exists()) {
            return Optional.empty();
        }
        try (FileInputStream fileIn = new FileInputStream(localFile.getAbsolutePath());
             ObjectInputStream in = new ObjectInputStream(fileIn) {
                 // Every class named in the stream, nested objects included, passes this check
                 // before loading; one disallowed class aborts the read with
                 // InvalidClassException, an IOException that the catch below turns into empty.
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     if (!isDeserializableClass(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "class not allowed for IMC data");
                     }
                     return super.resolveClass(desc);
                 }
             }) {
            // The catch covers only IOException and ClassNotFoundException, so a file whose top
            // object is some other allowed type ends in ClassCastException instead of empty.
            BitMapRepoImpl repo = (BitMapRepoImpl) in.readObject();
            return Optional.of(repo);
        } catch (IOException | ClassNotFoundException e) {
            LOG.error("IMC-LOG:Deserialize BitMapRepoImpl failed", e);
            return Optional.empty();
        }
    }

    /**
     * Strips leading array brackets from a JVM class name and tests the element type against the
     * prefixes. Traces: "[I" leaves "I", one letter, so it passes; "[Ljava.lang.String;" leaves
     * "Ljava.lang.String;", is unwrapped to "java.lang.String" and matches "java.lang.";
     * "[[Lfoo.Bar;" unwraps to "foo.Bar" and is rejected.
     */
    private static boolean isDeserializableClass(String className) {
        int dims = 0;
        while (dims < className.length() && className.charAt(dims) == '[') {
            dims++;
        }
        String name = className.substring(dims);
        if (dims > 0) {
            // A single character after the brackets is a primitive element type code, which is
            // always accepted.
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        for (String prefix : DESERIALIZE_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs RoaringBitmap.runOptimize on the stored bitmaps, turning containers into run-length
     * form where that is smaller, and logs the elapsed milliseconds; isAssistBitMap is compressed
     * by runOptimizeOnExternal instead.
     */
    @Override
    public void runOptimize() {
        long tick = System.currentTimeMillis();
        orgBitMap.values().forEach(RoaringBitmap::runOptimize);
        orgExcBitMap.values().forEach(RoaringBitmap::runOptimize);
        globalAccountBitMap.runOptimize();
        numberBitMap.values().forEach(RoaringBitmap::runOptimize);
        assistTypeBitMap.values().forEach(RoaringBitmap::runOptimize);
        startDateBitMap.values().forEach(RoaringBitmap::runOptimize);
        endDateBitMap.values().forEach(RoaringBitmap::runOptimize);
        leafBitMap.runOptimize();
        freezeBitMap.runOptimize();
        enableBitMap.runOptimize();
        journalBitMap.runOptimize();
        bankBitMap.runOptimize();
        cashBitMap.runOptimize();
        cashEquivalentBitMap.runOptimize();
        manualBitMap.runOptimize();
        LOG.info("IMC-LOG:runOptimize on bitmap ALL cost: {}", System.currentTimeMillis() - tick);
    }

    /**
     * 运行外部Get方法的位图优化
     */
    public void runOptimizeOnExternal() {
        // Compresses only the org, exclusion and assist type bitmaps and isAssistBitMap; running
        // it after initIsAssistBitMap compresses the union in its final form.
        long tick = System.currentTimeMillis();
        orgBitMap.values().forEach(RoaringBitmap::runOptimize);
        orgExcBitMap.values().forEach(RoaringBitmap::runOptimize);
        assistTypeBitMap.values().forEach(RoaringBitmap::runOptimize);
        isAssistBitMap.runOptimize();
        LOG.info("IMC-LOG:runOptimize on bitmap External cost: {}", System.currentTimeMillis() - tick);
    }

    /**
     * Nothing to release, since the repo keeps all its data in memory.
     */
    @Override
    public void close() {}

    @Override
    public RoaringBitmap getOrgBitMap(long orgId) {
        // A known org gets its stored bitmap; an unknown org gets a new empty bitmap that is not
        // stored, so changes made to it are lost.
        return orgBitMap.getOrDefault(orgId, new RoaringBitmap());
    }

    @Override
    public RoaringBitmap getGlobalAccountBitMap() {
        return globalAccountBitMap;
    }

    @Override
    public RoaringBitmap getOrgExcBitMap(long orgId) {
        return orgExcBitMap.getOrDefault(orgId, new RoaringBitmap());
    }

    @Override
    public RoaringBitmap getNumberBitMap(String number) {
        return numberBitMap.getOrDefault(number, new RoaringBitmap());
    }

    @Override
    public AccountTree getAccountTree() {
        return accountTree;
    }

    @Override
    public RoaringBitmap getAssistTypeBitMap(String assistType) {
        return assistTypeBitMap.getOrDefault(assistType, new RoaringBitmap());
    }

    @Override
    public RoaringBitmap getStartDateBitMap(Date date) {
        // Builds a fresh bitmap, so the stored ones are never changed. With start dates d1 < d2, a
        // query between them returns only d1's accounts, and a query at exactly d2 returns both
        // because the bound is inclusive; a null date makes headMap throw NullPointerException.
        RoaringBitmap result = new RoaringBitmap();
        NavigableMap<Date, RoaringBitmap> lessAndEqualsMap = startDateBitMap.headMap(date, true);
        lessAndEqualsMap.forEach((startDate, bitmap) -> result.or(bitmap));
        return result;
    }

    @Override
    public RoaringBitmap getEndDateBitMap(Date date) {
        // Mirror of the start date query: ORs every bitmap keyed on or after date, so with end
        // dates d1 < d2 a query between them returns only d2's accounts.
        RoaringBitmap result = new RoaringBitmap();
        NavigableMap<Date, RoaringBitmap> largeAndEqualsDateMap = endDateBitMap.tailMap(date, true);
        largeAndEqualsDateMap.forEach((endDate, bitmap) -> result.or(bitmap));
        return result;
    }

    @Override
    public RoaringBitmap getLeafBitMap() {
        return leafBitMap;
    }

    @Override
    public RoaringBitmap getEnableBitMap() {
        return enableBitMap;
    }

    @Override
    public RoaringBitmap getJournalBitMap() {
        return journalBitMap;
    }

    @Override
    public RoaringBitmap getBankBitMap() {
        return bankBitMap;
    }

    @Override
    public RoaringBitmap getCashBitMap() {
        return cashBitMap;
    }

    @Override
    public RoaringBitmap getCashEquivalentBitMap() {
        return cashEquivalentBitMap;
    }

    @Override
    public RoaringBitmap getManualBitMap() {
        return manualBitMap;
    }

    @Override
    public RoaringBitmap getBinaryBitMapByType(IMCProp type) {
        // Returns the stored flag bitmap itself, so addBinaryBitMap writes straight into it. A
        // non-binary prop throws "Not Binary Prop.", and the default branch rejects a binary prop
        // that has no case here.
        if (type.isBinary()) {
            switch (type) {
                case IS_LEAF:
                    return leafBitMap;
                case IS_ENABLE:
                    return enableBitMap;
                case IS_JOURNAL:
                    return journalBitMap;
                case IS_BANK:
                    return bankBitMap;
                case IS_CASH:
                    return cashBitMap;
                case IS_CASH_EQUIVALENT:
                    return cashEquivalentBitMap;
                case IS_MANUAL:
                    return manualBitMap;
                case IS_ASSIST:
                    return isAssistBitMap;
                default:
                    throw new MemoryCalException("Unknown IMC-PROP " + type.name());
            }
        } else {
            throw new MemoryCalException("Not Binary Prop.");
        }
    }

    @Override
    public void addOrgBitMap(Map<Long, Collection<Integer>> orgIdToIdxMap) {
        // Null or empty maps are ignored; each org's indexes are OR-ed into its existing bitmap,
        // which is created on first sight, so overlapping batches leave one bit per index.
        if (Objects.nonNull(orgIdToIdxMap) && !orgIdToIdxMap.isEmpty()) {
            orgIdToIdxMap.forEach((orgId, indexSet) -> {
                RoaringBitmap bitmap = orgBitMap.computeIfAbsent(orgId, key -> new RoaringBitmap());
                indexSet.forEach(bitmap::add);
            });
        }
    }

    @Override
    public void addGlobalAccountBitMap(Collection<Integer> indexSet) {
        // Adds straight into the single global bitmap; re-adding an index that is already set has
        // no effect.
        indexSet.forEach(globalAccountBitMap::add);
    }

    @Override
    public void addOrgExcBitMap(Map<Long, Collection<Integer>> orgIdToIdxMap) {
        if (Objects.nonNull(orgIdToIdxMap) && !orgIdToIdxMap.isEmpty()) {
            orgIdToIdxMap.forEach((orgId, indexSet) -> {
                RoaringBitmap bitmap = orgExcBitMap.computeIfAbsent(orgId, key -> new RoaringBitmap());
                indexSet.forEach(bitmap::add);
            });
        }
    }

    @Override
    public void addNumberBitMap(Map<String, Collection<Integer>> numberToIdxMap) {
        if (Objects.nonNull(numberToIdxMap) && !numberToIdxMap.isEmpty()) {
            numberToIdxMap.forEach((number, indexSet) -> {
                RoaringBitmap bitmap = numberBitMap.computeIfAbsent(number, key -> new RoaringBitmap());
                indexSet.forEach(bitmap::add);
            });
        }
    }

    @Override
    public void addAccountNumberTree(String childNumber, String parentNumber) {
        // Duplicate child numbers are ignored by the tree, and an unknown parent throws
        // IllegalArgumentException.
        accountTree.addChild(childNumber, parentNumber);
    }

    @Override
    public void addAssistTypeBitMap(Map<String, Collection<Integer>> assistTypeToIdxMap) {
        if (Objects.nonNull(assistTypeToIdxMap) && !assistTypeToIdxMap.isEmpty()) {
            assistTypeToIdxMap.forEach((assistNumber, indexSet) -> {
                RoaringBitmap bitmap = assistTypeBitMap.computeIfAbsent(assistNumber, key -> new RoaringBitmap());
                indexSet.forEach(bitmap::add);
            });
        }
    }

    @Override
    public void addStartDateBitMap(Map<Date, Collection<Integer>> startDateToIdxMap) {
        if (Objects.nonNull(startDateToIdxMap) && !startDateToIdxMap.isEmpty()) {
            // Keys are exact Date values, so each distinct timestamp gets its own bitmap and the
            // range queries merge them afterwards.
            startDateToIdxMap.forEach((startDate, indexSet) -> {
                RoaringBitmap bitmap = startDateBitMap.computeIfAbsent(startDate, key -> new RoaringBitmap());
                indexSet.forEach(bitmap::add);
            });
        }
    }

    @Override
    public void addEndDateBitMap(Map<Date, Collection<Integer>> endDateToIdxMap) {
        if (Objects.nonNull(endDateToIdxMap) && !endDateToIdxMap.isEmpty()) {
            endDateToIdxMap.forEach((endDate, indexSet) -> {
                RoaringBitmap bitmap = endDateBitMap.computeIfAbsent(endDate, key -> new RoaringBitmap());
                indexSet.forEach(bitmap::add);
            });
        }
    }

    @Override
    public void addBinaryBitMap(Collection<Integer> indexSet, IMCProp type) {
        // An empty index collection returns before the type lookup, so a non-binary type is
        // rejected only when there are indexes to add.
        if (CollectionUtils.isNotEmpty(indexSet)) {
            RoaringBitmap bitmap = getBinaryBitMapByType(type);
            indexSet.forEach(bitmap::add);
        }
    }

    /**
     * ORs every assist type bitmap into isAssistBitMap, marking each account with at least one
     * assist type; assist types added afterwards are not reflected until it runs again, and
     * repeating it is harmless because OR is idempotent.
     */
    public void initIsAssistBitMap() {
        assistTypeBitMap.values().forEach(isAssistBitMap::or);
    }
}
