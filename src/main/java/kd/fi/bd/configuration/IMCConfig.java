/*
 * Declares the in-memory computing settings as configuration items, each resolved from a thread
 * hint, then the stored parameter, then its default, and wraps some of them in typed getters. It
 * also builds the local and remote directory paths for the index files of one account table
 * version, using the request context and the two path items.
 */
package kd.fi.bd.configuration;

import java.io.File;
import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 内存计算参数相关配置
 */
public class IMCConfig {
    private static final Log LOG = LogFactory.getLog(IMCConfig.class);

    public enum QueryPattern {
        OLD,
        NEW,
        DEBUG
    }

	/**
	 * 是否开启内存计算
	 */
    public static final ConfigurationItem<Boolean> ENABLE_IN_MEM_COMPUTING = new MutableConfigurationItem<>("fi.bd.account.imc.enable",false);

    /**
     * 数据查询模式
     */
    private static final ConfigurationItem<String> ACCOUNT_QUERY_PATTERN = new MutableConfigurationItem<>("fi.bd.account.query.pattern", QueryPattern.OLD.name());

    /**
     * 内存计算是否失败兜底
     */
    private static final ConfigurationItem<Boolean> MEM_CAL_FALLBACK = new MutableConfigurationItem<>("fi.bd.account.query.memorycal.fallback.enable",true);

    /**
     * 是否启用日期属性
     */
    public static final ConfigurationItem<Boolean> ENABLE_ACC_DATE_PROP = new MutableConfigurationItem<>("fi.bd.account.imc.enableDataProp", true);

    /**
     * 初始化失败时是否休眠
     */
    public static final ConfigurationItem<Boolean> ENABLE_INIT_FAIL_SLEEP = new MutableConfigurationItem<>("fi.bd.account.imc.enableInitFailSleep", true);

    /**
     * 是否启用最大期间过滤
     */
    public static final ConfigurationItem<Boolean> ENABLE_MAX_PERIOD_FILTER = new MutableConfigurationItem<>("fi.bd.period.enableMaxPeriodFilter", false);

    /**
     * 最新版本元数据是否启用本地缓存
     */
    public static final ConfigurationItem<Boolean> ENABLE_LASTED_VERSION_LOCAL_CACHE = new MutableConfigurationItem<>("fi.bd.account.imc.enableLastedVersionLocalCache", true);

	/**
	 * 是否启用内存计算
	 */
	public static final Boolean isEnableMemoryCal() {
		return ENABLE_IN_MEM_COMPUTING.getBoolean();
	}

    public static final Boolean isAutoFallBack() {
		// Returns true when neither a thread hint nor a stored parameter is present.
		return MEM_CAL_FALLBACK.getBoolean();
	}

	/**
	 * 仓库数量阈值
	 */
	public static final ConfigurationItem<Integer> REPO_COUNT_THRESHOLD = new MutableConfigurationItem<>("fi.bd.account.imc.repo_count.threshold",10);
    public static final Integer getRepoCountThreshold() {
        return REPO_COUNT_THRESHOLD.getInt();
    }

    /**
     * 获取查询模式
     */
    public static final QueryPattern getQueryPattern() {
        String paramValue = ACCOUNT_QUERY_PATTERN.getString();
        // An empty value returns OLD without logging anything.
        if (StringUtils.isEmpty(paramValue)) {
            return QueryPattern.OLD;
        }

        try {
            // valueOf matches constant names exactly, so "new" or "Debug" throws. The error is
            // logged with the allowed names, and the method also returns OLD.
            return QueryPattern.valueOf(paramValue);
        } catch (Exception e) {
            LOG.error("param setting error, alternative values are: " + Arrays.toString(QueryPattern.values()));
            return QueryPattern.OLD;
        }
    }

	/**
	 * 本地文件路径,默认为临时目录
	 */
	@SuppressWarnings("unused")
    public static final ConfigurationItem<String> LOCAL_INDEX_FILE_PATH = new MutableConfigurationItem<>("fi.bd.account.imc.localpath",System.getProperty("java.io.tmpdir"));

	/**
 	 * 远程路径，例如 "/imc/"
 	 */
	@SuppressWarnings("unused")
	public static final ConfigurationItem<String> REMOTE_INDEX_FILE_PATH = new MutableConfigurationItem<>("fi.bd.account.imc.remotepath","/imc/");

	/**
	 * 本地文件目录：本地根目录/账套Id/(bd_accounttable.id)/(bd_accounttable.version)
	 */
	@SuppressWarnings("unused")
	public static File getLocalFileDirPath(RequestContext rs, long accTableId, long version) {
		// Nests account id, table id and version under the local root; with the default temp
		// directory, account a1, table 5 and version 2 give <tmpdir>/a1/5/2.
		return new File(new File(new File(new File(LOCAL_INDEX_FILE_PATH.getString()), rs.getAccountId() + ""), accTableId + ""), version + "");
	}

	/**
	 * @return 云上文件完整路径  租户id/账套Id/20241231/imc/(bd_accounttable.id)/(bd_accounttable.version)/
	 */
	@SuppressWarnings("unused")
	public static String getRemoteFileDirPath(RequestContext rs, long accTableId, long version) {
		// The remote path item is appended as is and must supply the slashes around itself: with
		// tenant t1, account a1, table 5, version 2 and the default "/imc/", the result is
		// t1/a1/<fixed segment>/imc/5/2/.
		String prefix = String.join("/", rs.getTenantId(), rs.getAccountId(), "20241231");
		return prefix + REMOTE_INDEX_FILE_PATH.getString() + accTableId + "/" + version + "/";
	}

    /**
     * 阻塞队列容量
     */
    @SuppressWarnings("unused")
    public final static ConfigurationItem<Integer> BLOCK_QUEUE_SIZE = new MutableConfigurationItem<>("fi.bd.account.imc.blockqueue.size", 10);

	/**
	 * 单次获取数据的记录数
	 */
	@SuppressWarnings("unused")
    public final static ConfigurationItem<Integer> BUILD_DATA_BATCH_SIZE = new MutableConfigurationItem<>("fi.bd.account.imc.builddata.batch.size", 1000);

	public static int getBlockQueueSize() {
		// Reads the item on every call, so a thread hint set just before takes effect on the next
		// read; otherwise it returns 10.
		return BLOCK_QUEUE_SIZE.getInt();
	}

	public static int getBuildDataBatchSize() {
		// Gives 1000 records per fetch unless a hint or parameter overrides it.
		return BUILD_DATA_BATCH_SIZE.getInt();
	}
}
