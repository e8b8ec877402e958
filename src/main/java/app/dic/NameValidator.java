package app.dic;

import java.util.HashSet;
import java.util.Set;

import app.core.AppConstants;
import nxd.util.FileUtil;
import nxd.util.NetUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Well-known domains whose long host names are exempt from the policy's domain-length check. Read
 * once from res/well-known.txt, one domain per line, "#" starts a comment line.
 */
public class NameValidator {
	private static NameValidator instance = null;

	private Set<String> domains = null;

	private NameValidator() {
		Logger logger = LoggerFactory.getLogger(getClass());
		domains = DomainRules.readDomainFile(AppConstants.resourceDir + "/well-known.txt");
		logger.info("NVi, {} well-known domains loaded.", domains.size());
	}

	public static synchronized NameValidator getInstance() {
		if (instance == null) {
			instance = new NameValidator();
		}
		return instance;
	}

	public int size() {
		return domains.size();
	}

	/** True when the name or one of its parents is on the list. */
	public boolean isValid(String domain) {
		return DomainRules.matchesParent(domains, domain);
	}
}
