/*
 * Spring Data repository over SpiderLogs with Long ids; the specification executor adds paged
 * queries built from criteria.
 */
package spider.model.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import spider.model.SpiderLogs;

public interface SpiderLogsRepos extends JpaRepository<SpiderLogs, Long>, JpaSpecificationExecutor<SpiderLogs> {
}
