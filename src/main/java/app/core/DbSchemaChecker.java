/*
 * Defines every table as an idempotent "create ... if not exists" statement, grouped by database.
 * A shared create routine runs the statements in array order, then inserts a default row into each
 * listed table that is empty. Each public method binds one database name to its arrays; the
 * jahaslist file is filled twice, once with the node-local classifier tables and once with the
 * category tables. Because an existing table is never altered here, a column added to a statement
 * reaches only newly made databases.
 */
package app.core;

import org.slf4j.Logger;

import nxd.util.DbSession;

/**
 * Creates the tables of each database on every start (idempotent) and the one default row of each
 * single-row table. Times are 'yyyyMMddHHmm' text. Every method logs and returns false on failure.
 */
public class DbSchemaChecker {
	/**
	 * Written into new config rows, and raised in older ones by updateConfigDb. A row at 4300
	 * becomes 4341; a row at 4341 or above is left as it is.
	 */
	public static final int dbVersion = 4341;

	/**
	 * Appended after a column type, it makes the column default to the current minute as
	 * "yyyyMMddHHmm" text, using H2's formatdatetime.
	 */
	private static final String NOWMIN = " default formatdatetime(now(), 'yyyyMMddHHmm')";

	/**
	 * create runs these in sequence, so each index statement must follow its table, as
	 * user_token_idx follows user. The single-row tables give every column a default, which is why
	 * the one-column inserts in configRows are enough to fill a whole row. category_custom starts
	 * its auto_increment at 100, keeping custom ids above the lower range. The dbVersion default
	 * of config.version is fixed into the string when the class loads.
	 */
	private static final String[] configTables = {
		"create table if not exists config(version int default " + dbVersion + ", block_redi_ip varchar(100) default '',"
			+ " rf_block_redi_ip varchar(100) default '', ipv6_block_redi_ip varchar(100) default '',"
			+ " enable_login boolean default false, disable_login_redirection boolean default false,"
			+ " login_domain varchar(256) default '', logout_domain varchar(256) default '', login_session_ttl int default 60,"
			+ " syslog_host varchar(100) default '', syslog_port int default 514, export_blocked_only boolean default false,"
			+ " from_each_node boolean default false, remote_logging boolean default false, use_netflow boolean default false,"
			+ " bypass_ms_update boolean default false, ssl_only boolean default false, netflow_ip varchar(100) default '',"
			+ " netflow_port int default 0, log_retention_days int default 0, auto_backup_days int default 0,"
			+ " admin_domain varchar(256) default '', agent_policy_update_period int default 60, use_vxlogon boolean default false,"
			+ " vxlogon_domain varchar(256) default '', vxlogoff_domain varchar(256) default '')",
		"create table if not exists common_bypass(domain varchar)",
		"create table if not exists block_page(block_page varchar, login_page varchar, welcome_page varchar)",
		// admin_pw default: SHA-1 hex of "admin" (ServerConfig.defaultAdminPwHash)
		"create table if not exists admin(name varchar(32) default 'admin',"
			+ " admin_pw varchar(64) default 'd033e22ae348aeb5660fc2140aec35850c4da997',"
			+ " client_pw varchar(64) default '', report_pw varchar(64) default '')",
		"create table if not exists allowed_ip(dns_allowed varchar(1000) default '', dns_blocked varchar(1000) default '',"
			+ " login_allowed varchar(1000) default '', gui_allowed varchar(1000) default '', bypass_all varchar(1000) default '')",
		"create table if not exists alert(admin_email varchar(100) default '', admin_cc varchar(256) default '',"
			+ " smtp_host varchar(100) default '', smtp_port int default 25, smtp_ssl boolean default false,"
			+ " smtp_user varchar(100) default '', smtp_passwd varchar(100) default '', period int default 0,"
			+ " alert_category varchar(300) default '')",
		"create table if not exists dns_setup(upstream_dns1 varchar(64) default '" + AppConstants.googleDnsIp + "',"
			+ " upstream_dns2 varchar(64) default '', upstream_dns3 varchar(64) default '', upstream_timeout int default 3,"
			+ " upstream_load_balance boolean default true, resp_cache_size int default 100000,"
			+ " use_persistent_cache boolean default false, use_negative_cache boolean default false,"
			+ " minimal_responses boolean default false, min_cache_ttl int default 0, block_cache_ttl int default 60,"
			+ " local_dns varchar(256) default '', local_domain varchar(256) default '', local_timeout int default 3,"
			+ " local_load_balance boolean default true, use_local_dns boolean default false,"
			+ " dynamic_dns_domain varchar(256) default '', dynamic_dns_ttl int default 60, enable_dynamic_dns boolean default false,"
			+ " drop_hostname_without_domain boolean default false, drop_ptr_for_private_ip boolean default false,"
			+ " allow_ptr_for_server_ip boolean default false, failsafe_with_udp53 boolean default false,"
			+ " use_https_dns boolean default false, https_dns_type int default 1, https_dns_timeout int default 6,"
			+ " clt_cache_ttl int default 0)",
		"create table if not exists classifier_setup(dns_test_timeout int default 3, http_conn_timeout int default 3,"
			+ " http_read_timeout int default 3, classified_retention_days int default 14,"
			+ " disable_domain_pattern_dic boolean default false, disable_classification boolean default false,"
			+ " keep_html_text boolean default false, disable_default_repository boolean default false,"
			+ " disable_cloud_classifier boolean default false, mod_cnt int default 0, repository_url varchar(2000) default '',"
			+ " enable_auto_update boolean default false)",
		"create table if not exists classifier_ruleset(id int auto_increment primary key, target varchar(1) default 'T',"
			+ " keyword varchar(256), points int, hits int default 0, category_id int)",
		"create table if not exists category_jahas(id int primary key, name varchar(64), description varchar(500))",
		"create table if not exists category_zvelo(id int primary key, name varchar(64), description varchar(500))",
		"create table if not exists recat(id int auto_increment primary key, ctime varchar(12)" + NOWMIN + ","
			+ " domain varchar(256), category_id int, category_name varchar(64), blacklist_type int, score int)",
		"create table if not exists user_quota(ctime varchar(8), uname varchar(64), cnt int default 0, primary key(ctime, uname))",
		"create table if not exists zone_transfer(id int auto_increment primary key, domain varchar(256), ip varchar(64))",
		"create table if not exists free_time(id int auto_increment primary key, stime varchar(4), etime varchar(4),"
			+ " wday varchar(16), description varchar(100))",
		"create table if not exists dynamic_domain(id int auto_increment primary key, domain varchar(256), ip varchar(64),"
			+ " mtime varchar(12))",
		"create table if not exists ldap(id int auto_increment primary key, host varchar(256), admin varchar(256),"
			+ " passwd varchar(256), basedn varchar(256), domain varchar(256), period int default 0,"
			+ " zone_transfer boolean default false, follow_referral boolean default false, ldap_type int default 1,"
			+ " exclude_keyword varchar(2000) default '', use_ssl boolean default false, port int default 0,"
			+ " ssl_certificate_cn varchar(256) default '', dns_ip varchar(256) default '', dns_timeout int default 3,"
			+ " dns_load_balance boolean default true)",
		// user: expiration 'yyyyMMddHHmm' or '' (never); ip a comma list of IPs, a-b ranges, CIDRs
		"create table if not exists user(id int auto_increment primary key, name varchar(64), token varchar(32),"
			+ " policy_id int default 0, ft_policy_id int default 0, exempt boolean default false,"
			+ " expiration varchar(12) default '', ip varchar(1000) default '', ldap_id int default 0)",
		"create index if not exists user_token_idx on user(token)",
		"create table if not exists grp(id int auto_increment primary key, name varchar(32), description varchar(100) default '',"
			+ " policy_id int default 1, ft_policy_id int default 0, ldap_id int default 0,"
			+ " ft_stime varchar(4) default '0000', ft_etime varchar(4) default '0000')",
		"create table if not exists grp_user(grp_id int, user_id int, primary key(grp_id, user_id))",
		// policy: block_category / quota_category are comma lists of category ids
		"create table if not exists policy(id int auto_increment primary key, name varchar(32),"
			+ " enable_filter boolean default true, block_all boolean default false,"
			+ " block_stime varchar(4) default '0000', block_etime varchar(4) default '0000',"
			+ " block_unclassified boolean default false, ad_remove boolean default false, max_domain_length int default 0,"
			+ " a_record_only boolean default false, block_covert_channel boolean default false,"
			+ " block_mailer_worm boolean default false, block_category varchar(1000) default '',"
			+ " quota_category varchar(1000) default '', internet_quota boolean default false, quota_limit int default 0,"
			+ " bandwidth_limit int default 0, log_only boolean default false, safe_search boolean default false,"
			+ " youtube_mode int default 0)",
		// domain_rule: policy_ids a comma list, '' = every policy
		"create table if not exists domain_rule(id int auto_increment primary key, domain varchar(256) unique,"
			+ " admin_block boolean default false, bypass_filter boolean default false, bypass_log boolean default false,"
			+ " bypass_auth boolean default false, drop_query boolean default false, policy_ids varchar(1000) default '')",
		"create table if not exists redirection(id int auto_increment primary key, domain varchar(256), target varchar(256))",
		// custom categories take ids from 100
		"create table if not exists category_custom(id int auto_increment(100) primary key, name varchar(32),"
			+ " description varchar(100) default '')",
		"create table if not exists category_domain(id int auto_increment primary key, category_id int, domain varchar(256),"
			+ " keyword_flag int default 0)",
		"create index if not exists category_domain_idx on category_domain(category_id)",
		"create table if not exists global_list(ad_remove boolean default false, block_category varchar(1000) default '')",
		// license: a note of the serial and the licence server's last answer; it grants nothing
		"create table if not exists license(serial varchar(64) default '', status varchar(64) default '',"
			+ " exp_date varchar(8) default '', check_time varchar(12) default '')",
	};

	// table, insert of its default row (made when the table is empty)
	private static final String[][] configRows = {
		{ "config", "insert into config(version) values(" + dbVersion + ")" },
		{ "common_bypass", "insert into common_bypass(domain) values(null)" },
		{ "block_page", "insert into block_page(block_page) values(null)" },
		{ "admin", "insert into admin(name) values('admin')" },
		{ "allowed_ip", "insert into allowed_ip(dns_allowed) values('')" },
		{ "alert", "insert into alert(admin_email) values('')" },
		{ "dns_setup", "insert into dns_setup(upstream_dns2) values('')" },
		{ "classifier_setup", "insert into classifier_setup(mod_cnt) values(0)" },
		{ "policy", "insert into policy(id, name) values(1, 'Default')" },
		{ "global_list", "insert into global_list(block_category) values('')" },
		{ "license", "insert into license(serial) values('')" },
	};

	/**
	 * log stores domains and client IPs as ids into log_domain and log_clt_ip, whose unique
	 * columns keep one row per value. The indexes cover ctime and both join keys used by
	 * getViolationSql. cnt defaults to 1. The traffic DB has no default rows and starts empty.
	 */
	private static final String[] trafficTables = {
		"create table if not exists log(id bigint auto_increment primary key, ctime varchar(12), block_flag int,"
			+ " domain_id int, clt_ip_id int, user varchar(64), policy varchar(64), grp varchar(256), category varchar(500),"
			+ " catid varchar(300), reason_id int, type int, detail varchar(500), cnt int default 1)",
		"create index if not exists log_ctime_idx on log(ctime)",
		"create index if not exists log_domain_id_idx on log(domain_id)",
		"create index if not exists log_clt_ip_id_idx on log(clt_ip_id)",
		"create table if not exists log_domain(domain_id int auto_increment primary key, domain varchar(256) unique)",
		"create table if not exists log_clt_ip(clt_ip_id int auto_increment primary key, clt_ip varchar(64) unique)",
		"create table if not exists netflow(ctime varchar(12), domain varchar(256) default '', user varchar(64),"
			+ " clt_ip varchar(64), src_ip varchar(64), dst_ip varchar(64), src_port int, dst_port int, protocol int,"
			+ " size bigint)",
		"create index if not exists netflow_ctime_idx on netflow(ctime)",
	};

	/**
	 * These go into the jahaslist file through createLocalDb. domain_classified and
	 * domain_excluded are indexed on domain, and their ctime defaults to the minute of the insert.
	 * classified_stats is a single-row table whose row comes from localRows.
	 */
	private static final String[] localTables = {
		"create table if not exists domain_classified(id int auto_increment primary key, ctime varchar(12)" + NOWMIN + ","
			+ " domain varchar(256), last_url varchar(2000), charset varchar(64), title varchar, description varchar,"
			+ " body_text varchar, reason varchar, category_id int default 0, category_name varchar(64),"
			+ " err_flag boolean default false)",
		"create index if not exists domain_classified_idx on domain_classified(domain)",
		"create table if not exists domain_excluded(id int auto_increment primary key, ctime varchar(12)" + NOWMIN + ","
			+ " domain varchar(256), reason varchar(1000))",
		"create index if not exists domain_excluded_idx on domain_excluded(domain)",
		"create table if not exists classified_stats(ctime varchar(12) default '', total_count int default 0,"
			+ " classified_count int default 0, unclassified_count int default 0, error_count int default 0)",
	};

	/**
	 * Inserted only while classified_stats is empty, so a restart never adds a second row.
	 */
	private static final String[][] localRows = {
		{ "classified_stats", "insert into classified_stats(total_count) values(0)" },
	};

	/**
	 * primary key(domain, query_type) allows one cached entry per name and query type. Its ctime,
	 * mtime and rtime are int, unlike the text times in the other tables.
	 */
	private static final String[] pstcacheTables = {
		"create table if not exists persistent_cache(domain varchar(300), query_type int, auth_data_flag boolean,"
			+ " ctime int, mtime int, rtime int, answer_arr varchar, additional_arr varchar, authority_arr varchar,"
			+ " hit_cnt int, negative_rcode int, primary key(domain, query_type))",
	};

	// domain_pattern: pattern is a domain suffix or a regex
	private static final String[] categoryTables = {
		"create table if not exists domain_jahas(domain varchar(256) primary key, category int)",
		"create table if not exists domain_pattern(pattern varchar(256) primary key, category int)",
	};

	/**
	 * Runs every table statement, then counts rows for each {table, insert} pair and inserts only
	 * into an empty table, so a second start changes nothing. Returns false at the first failure;
	 * statements that already ran stay applied.
	 */
	private static boolean create(String dbName, String[] tables, String[][] rows, Logger logger) {
		// try-with-resources closes the session on every return path, including the early false
		// returns.
		try (DbSession session = DatabaseManager.getSession(dbName)) {
			// A connect failure gives a session with hasError() set rather than an exception, so
			// it is checked first.
			if (session.hasError()) {
				logger.error("DSCc, Couldn't open {} DB!", dbName);
				return false;
			}
			for (String sql : tables) {
				if (!session.execute(sql)) {
					logger.error("DSCc, Couldn't create a table in {} DB!", dbName);
					return false;
				}
			}
			for (String[] row : rows) {
				// The && skips the insert whenever the count is not zero; with 3 existing rows,
				// nothing is inserted.
				if (session.queryInt("select count(*) from " + row[0]) == 0 && !session.execute(row[1])) {
					logger.error("DSCc, Couldn't insert the default row of {}!", row[0]);
					return false;
				}
			}
			return true;
		}
	}

	public static boolean createConfigDb(Logger logger) {
		// Makes the config table that updateConfigDb updates, so it runs first.
		return create("config", configTables, configRows, logger);
	}

	public static boolean createTrafficDb(Logger logger) {
		// An empty rows array makes the default-row loop do nothing.
		return create("traffic", trafficTables, new String[0][], logger);
	}

	// The node-local classifier tables live in the jahaslist file.
	public static boolean createLocalDb(Logger logger) {
		// Shares the jahaslist file with createCategoryDb; either can run first, since every
		// statement is "if not exists".
		return create("jahaslist", localTables, localRows, logger);
	}

	public static boolean createPstcacheDb(Logger logger) {
		return create("pstcache", pstcacheTables, new String[0][], logger);
	}

	// No table needs the cache DB; this only makes its file.
	public static boolean createCacheDb(Logger logger) {
		// Opening the session is what creates the file; with both arrays empty, no statement runs.
		return create("cache", new String[0], new String[0][], logger);
	}

	public static boolean createCategoryDb(Logger logger) {
		// On a master, this is also the file that slaves reach over TCP through getJahasSession.
		return create("jahaslist", categoryTables, new String[0][], logger);
	}

	/**
	 * Brings an older config DB to the current version. The tables and default rows that an older
	 * DB lacks were already made by createConfigDb; no older column layout is known.
	 */
	public static boolean updateConfigDb(Logger logger) {
		// The static getSession always opens the local config file, never the master's.
		try (DbSession session = DatabaseManager.getSession("config")) {
			// dbVersion is bound twice, as the new value and as the limit, so only older rows
			// change and a newer DB is never lowered.
			if (!session.execute("update config set version = ? where version < ?", dbVersion, dbVersion)) {
				logger.error("DSCu, Couldn't update config DB version!");
				return false;
			}
			return true;
		}
	}
}
