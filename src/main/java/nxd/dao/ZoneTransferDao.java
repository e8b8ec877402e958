/*
 * Keeps the zone_transfer table of domain and IP pairs. Its methods count rows, list them sorted
 * by domain, insert, delete by id, and test a stored pair by running ZoneTransfer.transfer against
 * it. Each method opens its own session from DaoUtil.getDbConfig. insert sanitizes and then
 * validates its input before writing. A successful insert or delete flags zone_transfer through
 * the inherited tableWatcher, while a failed write only logs and returns false.
 */
package nxd.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import app.resolve.ZoneTransfer;
import nxd.data.ZoneTransferData;
import nxd.util.DbSession;
import nxd.util.StringUtil;
import nxd.util.NetUtils;
import nxd.util.DbResultSet;

import org.xbill.DNS.ZoneTransferException;

public class ZoneTransferDao extends FirstDao {
	/**
	 * Runs after sanitize. It rejects an empty domain or an ip that NetUtils.isValidIp refuses,
	 * and logs which check failed.
	 */
	private boolean validate(ZoneTransferData in) {
		if (StringUtil.isEmpty(in.domain)) {
			logger.error("ZTDcP, Domain missing!");
			return false;
		}

		if (!NetUtils.isValidIp(in.ip)) {
			logger.error("ZTDcP, Not a valid IP!");
			return false;
		}

		return true;
	}

	public int selectCount() {
		DbSession dbSession = DaoUtil.getDbConfig();
		int out = dbSession.selectInt("select count(*) from zone_transfer");
		dbSession.close();
		return out;
	}

	/**
	 * Maps id, domain and ip of every row. An empty table gives an empty list, not null.
	 */
	public List<ZoneTransferData> selectList() {
		DbSession dbSession = DaoUtil.getDbConfig();
		List<ZoneTransferData> out = new ArrayList<ZoneTransferData>();
		DbResultSet dbResultSet = dbSession.select("select * from zone_transfer order by domain");
		while (dbResultSet.next()) {
			ZoneTransferData data = new ZoneTransferData();
			data.id = dbResultSet.getInt("id");
			data.domain = dbResultSet.getString("domain");
			data.ip = dbResultSet.getString("ip");
			out.add(data);
		}
		dbResultSet.close();
		dbSession.close();
		return out;
	}

	public boolean delete(int id) {
		boolean dbOut;
		try (DbSession dbSession = DaoUtil.getDbConfig()) {
			dbOut = dbSession.execute("delete from zone_transfer where id = ?", new Object[] { id });
		}
		// The session is already closed by try-with-resources here, and the change is flagged only
		// after the write succeeded.
		if (!dbOut) {
			logger.error("DB error!");
			return false;
		}
		tableWatcher.markChanged("zone_transfer");
		return true;
	}

	public boolean insert(ZoneTransferData in) {
		in.sanitize();
		if (!validate(in))
			return false;
		boolean dbOut;
		try (DbSession dbSession = DaoUtil.getDbConfig()) {
			dbOut = dbSession.execute("insert into zone_transfer(domain, ip) values(?, ?)", new Object[] { in.domain, in.ip });
		}
		if (!dbOut) {
			logger.error("DB error!");
			return false;
		}
		tableWatcher.markChanged("zone_transfer");
		return true;
	}

	@SneakyThrows
	public void test(int id) {
		DbSession dbSession = DaoUtil.getDbConfig();
		DbResultSet dbResultSet = dbSession.selectOne("select * from zone_transfer where id = ?", new Object[] { id });
		String domain = dbResultSet.getString("domain");
		String ip = dbResultSet.getString("ip");
		dbResultSet.close();
		dbSession.close();
		try {
			ZoneTransfer.transfer(domain, ip);
		} catch (IOException ie) {
			throw new Exception("ZoneTransferDao.test, Conneciton error! - " + ie.toString());
		} catch (ZoneTransferException zte) {
			throw new Exception("ZoneTransferDao.test, Error while transfer! - " + zte.toString());
		} catch (Exception e) {
			throw new Exception("ZoneTransferDao.test, Zone transfer error! - " + e.toString());
		}
	}
}
