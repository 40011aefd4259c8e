/*
 * Maps a branch entry that has a name and a nested commit, whose committed_date property is read
 * into an OffsetDateTime.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;

public class GitLabBranch {

  /**
   * Holds only the commit time. The snake_case JSON name comes from the getter annotation, while
   * the outer fields use camelCase names.
   */
  public static class Commit {

    private OffsetDateTime committedDate;

    @JsonProperty("committed_date")
    public OffsetDateTime getCommittedDate() {
      return committedDate;
    }

    public void setCommittedDate(OffsetDateTime committedDate) {
      this.committedDate = committedDate;
    }
  }

  private String name;

  private Commit commit;

  public GitLabBranch() {
  }

  public GitLabBranch name(String name) {
    this.name = name;
    return this;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public GitLabBranch commit(Commit commit) {
    this.commit = commit;
    return this;
  }

  @JsonProperty("commit")
  public Commit getCommit() {
    return commit;
  }

  public void setCommit(Commit commit) {
    this.commit = commit;
  }
}
