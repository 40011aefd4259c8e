/*
 * Holds the message-key strings that the application's errors refer to, as public static final
 * constants grouped by area: git, task links, branch deletion, hunk reverts, feedback, trackers,
 * documentation and spec write-back. The class has no state or behaviour, and its constructor
 * throws, so it is never instantiated. Each value is a compile-time constant, so the literal is
 * copied into every class that reads it at compilation. Changing a value therefore means
 * recompiling those classes as well.
 */
package pro.drarinia.axenapi.web.exception;

/**
 * Константы message-keys приложения axenapi-web
 */
public final class ErrorMessageKeys {

    // === Git errors ===
    public static final String GIT_INVALID_URL = "axenapi.error.git.invalid.url";
    /**
     * A duplicated remote URL and a duplicated local path have separate keys, so the two clashes
     * resolve to different texts.
     */
    public static final String GIT_URL_DUPLICATE = "axenapi.error.git.url.duplicate";
    public static final String GIT_LOCALPATH_DUPLICATE = "axenapi.error.git.localpath.duplicate";
    /**
     * Four separate keys describe a bad repository path: it does not exist, it is not a directory,
     * it is invalid, or it is empty.
     */
    public static final String GIT_REPO_PATH_NOT_EXISTS = "axenapi.error.git.repo.path.not.exists";
    public static final String GIT_REPO_PATH_NOT_DIRECTORY = "axenapi.error.git.repo.path.not.directory";
    public static final String GIT_REPO_PATH_INVALID = "axenapi.error.git.repo.path.invalid";
    public static final String GIT_REPO_PATH_EMPTY = "axenapi.error.git.repo.path.empty";
    public static final String GIT_NO_CREDENTIALS = "axenapi.error.git.no.credentials";
    public static final String GIT_FILE_NOT_FOUND = "axenapi.error.git.file.not.found";
    /**
     * These two keys begin with axenapi.resp.error rather than axenapi.error, so a lookup that
     * builds or expects the usual prefix will not reach them.
     */
    public static final String GIT_CONFLICT_OPERATION_NOT_FOUND = "axenapi.resp.error.git.conflict.operation.not.found";
    public static final String GIT_CONFLICT_FILE_NOT_FOUND = "axenapi.resp.error.git.conflict.file.not.found";
    public static final String GIT_REV_NOT_FOUND = "axenapi.error.git.rev.not.found";
    public static final String GIT_REV_PARAM_REQUIRED = "axenapi.error.git.rev.param.required";
    /**
     * The constant's name starts with ERROR_, unlike its neighbours, but its value still follows
     * the axenapi.error. pattern.
     */
    public static final String ERROR_SYNC_DOC_INDEX = "axenapi.error.sync.doc.index";

    // === Task-link errors ===
    public static final String TRACKER_TASK_LINK_PARAMS_INCOMPLETE = "axenapi.error.tracker.task.link.params.incomplete";
    /**
     * Three different keys reject a link type: it is malformed, it is not supported at all, or it
     * is not allowed for the given issue.
     */
    public static final String TRACKER_TASK_LINK_TYPE_INVALID = "axenapi.error.tracker.task.link.type.invalid";
    public static final String TRACKER_TASK_LINK_TYPE_UNSUPPORTED = "axenapi.error.tracker.task.link.type.unsupported";
    public static final String TRACKER_TASK_LINK_FAILED = "axenapi.error.tracker.task.link.failed";
    public static final String TRACKER_TASK_LINK_TYPE_NOT_ALLOWED_FOR_ISSUE = "axenapi.error.tracker.task.link.type.not.allowed.for.issue";
    public static final String TRACKER_CUSTOM_FIELD_REQUIRED_MISSING = "axenapi.error.tracker.custom.field.required.missing";
    public static final String TRACKER_CUSTOM_FIELD_UNKNOWN = "axenapi.error.tracker.custom.field.unknown";

    // === Git safety ===
    public static final String GIT_REPO_SAFETY_CHECK_FAILED = "axenapi.error.git.repo.safety.check.failed";

    // === Branch delete ===
    public static final String BRANCH_DELETE_INVALID_REQUEST = "axenapi.error.branch.delete.invalid.request";
    /**
     * The merged check, the current-branch check and the remote deletion each have their own key,
     * so each failure reports a distinct text.
     */
    public static final String BRANCH_DELETE_NOT_MERGED = "axenapi.error.branch.delete.not.merged";
    public static final String BRANCH_DELETE_CURRENT_BRANCH = "axenapi.error.branch.delete.current.branch";
    public static final String BRANCH_DELETE_REMOTE_FAILED = "axenapi.error.branch.delete.remote.failed";

    // === Revert hunks ===
    public static final String GIT_REVERT_BLOCKED_MERGE_REBASE = "axenapi.error.git.revert.blocked.merge.rebase";
    /**
     * Hunks given without a file path, a file absent from HEAD, and a bad hunk range are separate
     * keys from the merge/rebase block above.
     */
    public static final String GIT_REVERT_HUNKS_WITHOUT_PATH = "axenapi.error.git.revert.hunks.without.path";
    public static final String GIT_REVERT_FILE_NOT_IN_HEAD = "axenapi.error.git.revert.file.not.in.head";
    public static final String GIT_REVERT_INVALID_HUNK_RANGE = "axenapi.error.git.revert.invalid.hunk.range";

    // === Feedback errors ===
    public static final String FEEDBACK_DESCRIPTION_TOO_SHORT = "axenapi.error.feedback.description.too.short";
    public static final String FEEDBACK_DESCRIPTION_TOO_LONG = "axenapi.error.feedback.description.too.long";
    public static final String FEEDBACK_INVALID_FILE_TYPE = "axenapi.error.feedback.invalid.file.type";
    public static final String FEEDBACK_TOO_MANY_FILES = "axenapi.error.feedback.too.many.files";
    public static final String FEEDBACK_FILE_TOO_LARGE = "axenapi.error.feedback.file.too.large";
    /**
     * This key differs from FEEDBACK_FILE_TOO_LARGE by one letter: the singular key is for one
     * file, the plural for the files together.
     */
    public static final String FEEDBACK_FILES_TOO_LARGE = "axenapi.error.feedback.files.too.large";
    public static final String FEEDBACK_CONTEXT_INVALID_JSON = "axenapi.error.feedback.context.invalid.json";
    public static final String FEEDBACK_CONTEXT_TOO_LARGE = "axenapi.error.feedback.context.too.large";
    public static final String FEEDBACK_RATE_LIMIT_EXCEEDED = "axenapi.error.feedback.rate.limit.exceeded";
    public static final String FEEDBACK_TRACKER_UNAVAILABLE = "axenapi.error.feedback.tracker.unavailable";
    public static final String FEEDBACK_VIRUS_DETECTED = "axenapi.error.feedback.virus.detected";

    // === Tracker CRUD errors ===
    public static final String TRACKER_NOT_FOUND = "axenapi.error.tracker.not.found";
    public static final String TRACKER_DUPLICATE = "axenapi.error.tracker.duplicate";
    public static final String TRACKER_HAS_LINKED_REPOSITORIES = "axenapi.error.tracker.has.linked.repositories";
    public static final String TRACKER_INVALID_REQUEST = "axenapi.error.tracker.invalid.request";
    public static final String TRACKER_NOT_ACTIVE = "axenapi.error.tracker.not.active";
    /**
     * NO_ACTIVE (no tracker is active) and NOT_ACTIVE (a given tracker is inactive) are distinct
     * strings that differ by one word.
     */
    public static final String TRACKER_NO_ACTIVE = "axenapi.error.tracker.no.active";
    public static final String TRACKER_AMBIGUOUS = "axenapi.error.tracker.ambiguous";

    // === Documentation ===
    public static final String DOCUMENTATION_READ_ONLY = "axenapi.error.documentation.read.only";
    public static final String DOCUMENTATION_LINK_REWRITE_FAILED = "axenapi.error.documentation.link.rewrite.failed";
    public static final String DOCUMENTATION_LINK_GRAPH_NOT_READY = "axenapi.error.documentation.link.graph.not.ready";
    /**
     * Holds the same text as the documentation access-denied key, kept here as a plain string
     * constant.
     */
    public static final String DOCUMENTATION_ACCESS_DENIED = "axenapi.error.documentation.access.denied";
    public static final String DOCUMENTATION_LINK_GRAPH_CONTENT_STALE = "axenapi.error.documentation.link.graph.content.stale";

    // === Yandex Tracker ===
    public static final String YANDEX_TRACKER_TASK_STATUS_INVALID = "axenapi.error.yandex.tracker.task.status.invalid";

    // === Spec write-back errors ===
    public static final String SPEC_WRITEBACK_FILE_NOT_FOUND = "axenapi.error.spec.writeback.file.not.found";
    public static final String SPEC_WRITEBACK_PATH_OUTSIDE_REPO = "axenapi.error.spec.writeback.path.outside.repo";
    public static final String SPEC_WRITEBACK_HTTP_NO_METHOD = "axenapi.error.spec.writeback.http.no.method";
    public static final String SPEC_WRITEBACK_FAILED = "axenapi.error.spec.writeback.failed";
    /**
     * The write-back failures for a service without a path and a topic without a service are
     * separate keys from the general SPEC_WRITEBACK_FAILED.
     */
    public static final String SPEC_WRITEBACK_SERVICE_NO_PATH = "axenapi.error.spec.writeback.service.no.path";
    public static final String SPEC_WRITEBACK_TOPIC_NO_SERVICE = "axenapi.error.spec.writeback.topic.no.service";

    // === Documentation page encoding problems ===
    public static final String DOCUMENTATION_PAGE_ENCODING_CAUSE =
        "axenapi.error.documentation.page.encoding.cause";
    /**
     * CAUSE and REMEDY hold the same strings that PageProblemType.ENCODING_NOT_UTF8 passes as its
     * message keys. That enum writes them as literals rather than referring to these constants, so
     * the two must be kept equal by hand.
     */
    public static final String DOCUMENTATION_PAGE_ENCODING_REMEDY =
        "axenapi.error.documentation.page.encoding.remedy";
    /**
     * The summary key sits under axenapi.warn rather than axenapi.error, and no PageProblemType
     * field carries it.
     */
    public static final String DOCUMENTATION_PAGE_ENCODING_SUMMARY =
        "axenapi.warn.documentation.page.encoding";

    /**
     * Throws on any call, including one made through reflection, so the class remains only a
     * holder of constants.
     */
    private ErrorMessageKeys() {
        throw new UnsupportedOperationException("Utility class");
    }
}
