/*
 * Finds which members of a group have been inactive longest by joining the group's member names
 * from Jira's GroupManager with NavUser rows from Active Objects. getOldestUsers loads the rows of
 * every member in one IN query and keeps the latest row per user. It then sorts the whole group in
 * memory and cuts out the requested page. getNavUserForUserName lists one user's rows, newest
 * first.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.model.NavUser;
import de.landevex.jira.addon.IUM.model.NavUserDTO;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Joins group members with their NavUser rows, to find who has been away the longest.
 */
@ExportAsService(PocketRepository.class)
@Component
public class PocketRepository {

    private static final Logger LOG = LoggerFactory.getLogger(PocketRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public PocketRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The members of the group, never seen users first (by name), then by last access ascending;
     * idx is the offset and count the maximum size of the page.
     */
    public List<NavUserDTO> getOldestUsers(String group, int idx, int count) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getOldestUsers for group {} from {} count {}", group, idx, count);
        }
        List<String> members = new ArrayList<>(ComponentAccessor.getGroupManager().getUserNamesInGroup(group));
        Map<String, NavUser> lastSeen = new HashMap<>();
        // An empty group skips the query, since an IN clause with no placeholders is not valid
        // SQL.
        if (!members.isEmpty()) {
            // One placeholder per member, so names are bound as parameters: three members give IN
            // (?,?,?).
            String placeholders = members.stream().map(m -> "?").collect(Collectors.joining(","));
            for (NavUser row : ao.find(NavUser.class, Query.select().where("USER_NAME IN (" + placeholders + ")", members.toArray()))) {
                // A user may have several rows. merge keeps the one with the later access time,
                // and on equal times the row read later.
                lastSeen.merge(row.getUserName(), row, (a, b) -> a.getLastAccessTime().after(b.getLastAccessTime()) ? a : b);
            }
        }
        // Members without a row sort first because their access time is null, with ties broken by
        // member name: unseen bob, carl seen last week and alice seen yesterday give bob, carl,
        // alice. A negative idx or count is treated as zero, so count 0 returns an empty page.
        List<NavUserDTO> result = members.stream()
                .map(member -> NavUserDTO.fromAO(lastSeen.get(member), member, group))
                .sorted(Comparator.comparing(NavUserDTO::getLastAccessTime, Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(NavUserDTO::getUserNameEx))
                .skip(Math.max(idx, 0)).limit(Math.max(count, 0))
                .collect(Collectors.toList());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully getOldestUsers for group {}: {} of {} members", group, result.size(), members.size());
        }
        return result;
    }

    /**
     * The user's NavUser rows, most recently accessed first.
     */
    public List<NavUserDTO> getNavUserForUserName(String userName) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getNavUserForUserName for userName {}", userName);
        }
        NavUser[] rows = ao.find(NavUser.class, Query.select().where("USER_NAME = ?", userName).order("LAST_ACCESS_TIME DESC"));
        List<NavUserDTO> result = new ArrayList<>();
        for (NavUser row : rows) {
            // The group name is null here because the lookup is by user, not by group.
            result.add(NavUserDTO.fromAO(row, userName, null));
        }
        return result;
    }
}
