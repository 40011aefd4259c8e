/*
 * Carries the Git state of one repository as a JSON model: its name and UUID, whether and where a
 * local clone exists, whether it has uncommitted or unsaved file changes, which files those are,
 * its branches, and whether it matches the remote. The scalar fields are nullable boxed values, so
 * null stays distinct from false, while both lists start out empty. Jackson, the fluent methods,
 * the setters, the full constructor and the nested Builder all write the same fields. The lists
 * are stored and handed out by reference throughout, so a list passed in, returned by a getter or
 * copied through toBuilder stays shared with whoever else holds it.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.lang.Nullable;

/**
 * Информация из Git
 */

public class GitRepositoryInfo {

  /**
   * Fields are boxed and nullable, so Jackson leaves a missing property as null; a caller must
   * check for null before unboxing a Boolean such as hasLocalRepository, or it throws
   * NullPointerException.
   */
  private @Nullable String repositoryName;

  private @Nullable UUID repositoryId;

  private @Nullable Boolean hasLocalRepository;

  private @Nullable String localRepositoryPath;

  private @Nullable Boolean hasUncommittedChanges;

  private @Nullable Boolean hasUnsavedFileChanges;

  /**
   * Starts as an empty list rather than null, so under Jackson's default inclusion a fresh object
   * writes this property as []; the full constructor and the setter can still put null here.
   */
  @Valid
  private List<String> unsavedFiles = new ArrayList<>();

  @Valid
  private List<@Valid BranchInfo> branches = new ArrayList<>();

  private @Nullable Boolean isSync;

  /**
   * Used by Jackson and by Builder; it leaves every scalar null and both lists empty through the
   * field initializers.
   */
  public GitRepositoryInfo() {
  }

  /**
   * Stores both lists exactly as passed, with no copy and no null check; passing null leaves a
   * list null until an add…Item call recreates it.
   */
  public GitRepositoryInfo(@Nullable String repositoryName, @Nullable UUID repositoryId, @Nullable Boolean hasLocalRepository, @Nullable String localRepositoryPath, @Nullable Boolean hasUncommittedChanges, @Nullable Boolean hasUnsavedFileChanges, List<String> unsavedFiles, List<@Valid BranchInfo> branches, @Nullable Boolean isSync) {
    this.repositoryName = repositoryName;
    this.repositoryId = repositoryId;
    this.hasLocalRepository = hasLocalRepository;
    this.localRepositoryPath = localRepositoryPath;
    this.hasUncommittedChanges = hasUncommittedChanges;
    this.hasUnsavedFileChanges = hasUnsavedFileChanges;
    this.unsavedFiles = unsavedFiles;
    this.branches = branches;
    this.isSync = isSync;
  }

  /**
   * Fluent setter: it changes this object and returns it, so calls chain as in new
   * GitRepositoryInfo().repositoryName(n).isSync(true).
   */
  public GitRepositoryInfo repositoryName(String repositoryName) {
    this.repositoryName = repositoryName;
    return this;
  }

  /**
   * Название репозитория
   * @return repositoryName
  */
  
  @Schema(name = "repositoryName", example = "axenapi", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "repositoryName", required = false)
  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public GitRepositoryInfo repositoryId(UUID repositoryId) {
    this.repositoryId = repositoryId;
    return this;
  }

  /**
   * UUID репозитория в AxenAPI
   * @return repositoryId
  */
  @Valid 
  @Schema(name = "repositoryId", example = "550e8400-e29b-41d4-a716-446655440000", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "repositoryId", required = false)
  public UUID getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(UUID repositoryId) {
    this.repositoryId = repositoryId;
  }

  public GitRepositoryInfo hasLocalRepository(Boolean hasLocalRepository) {
    this.hasLocalRepository = hasLocalRepository;
    return this;
  }

  /**
   * Найден ли локальный репозиторий
   * @return hasLocalRepository
  */
  
  @Schema(name = "hasLocalRepository", example = "true", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "hasLocalRepository", required = false)
  public Boolean getHasLocalRepository() {
    return hasLocalRepository;
  }

  public void setHasLocalRepository(Boolean hasLocalRepository) {
    this.hasLocalRepository = hasLocalRepository;
  }

  public GitRepositoryInfo localRepositoryPath(String localRepositoryPath) {
    this.localRepositoryPath = localRepositoryPath;
    return this;
  }

  /**
   * Путь к локальному репозиторию
   * @return localRepositoryPath
  */
  
  @Schema(name = "localRepositoryPath", example = "src/main/resources/repos/axenapi", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "localRepositoryPath", required = false)
  public String getLocalRepositoryPath() {
    return localRepositoryPath;
  }

  public void setLocalRepositoryPath(String localRepositoryPath) {
    this.localRepositoryPath = localRepositoryPath;
  }

  public GitRepositoryInfo hasUncommittedChanges(Boolean hasUncommittedChanges) {
    this.hasUncommittedChanges = hasUncommittedChanges;
    return this;
  }

  /**
   * Есть ли незакоммиченные изменения
   * @return hasUncommittedChanges
  */
  
  @Schema(name = "hasUncommittedChanges", example = "false", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "hasUncommittedChanges", required = false)
  public Boolean getHasUncommittedChanges() {
    return hasUncommittedChanges;
  }

  public void setHasUncommittedChanges(Boolean hasUncommittedChanges) {
    this.hasUncommittedChanges = hasUncommittedChanges;
  }

  public GitRepositoryInfo hasUnsavedFileChanges(Boolean hasUnsavedFileChanges) {
    this.hasUnsavedFileChanges = hasUnsavedFileChanges;
    return this;
  }

  /**
   * Есть ли несохраненные изменения файлов
   * @return hasUnsavedFileChanges
  */
  
  @Schema(name = "hasUnsavedFileChanges", example = "true", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "hasUnsavedFileChanges", required = false)
  public Boolean getHasUnsavedFileChanges() {
    return hasUnsavedFileChanges;
  }

  public void setHasUnsavedFileChanges(Boolean hasUnsavedFileChanges) {
    this.hasUnsavedFileChanges = hasUnsavedFileChanges;
  }

  public GitRepositoryInfo unsavedFiles(List<String> unsavedFiles) {
    this.unsavedFiles = unsavedFiles;
    return this;
  }

  public GitRepositoryInfo addUnsavedFilesItem(String unsavedFilesItem) {
    // Recreates the list when it is null, so adding after setUnsavedFiles(null) still works;
    // otherwise it appends to the stored list, so an unmodifiable list passed in earlier makes
    // this throw UnsupportedOperationException.
    if (this.unsavedFiles == null) {
      this.unsavedFiles = new ArrayList<>();
    }
    this.unsavedFiles.add(unsavedFilesItem);
    return this;
  }

  /**
   * Список файлов с несохраненными изменениями
   * @return unsavedFiles
  */
  
  @Schema(name = "unsavedFiles", example = "[\"README.md\",\"openapi.yaml\"]", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "unsavedFiles", required = false)
  public List<String> getUnsavedFiles() {
    // Returns the stored list itself, so a caller who adds to or clears it changes this object
    // directly.
    return unsavedFiles;
  }

  public void setUnsavedFiles(List<String> unsavedFiles) {
    this.unsavedFiles = unsavedFiles;
  }

  public GitRepositoryInfo branches(List<@Valid BranchInfo> branches) {
    this.branches = branches;
    return this;
  }

  public GitRepositoryInfo addBranchesItem(BranchInfo branchesItem) {
    // Same lazy creation as addUnsavedFilesItem; the element is appended as given, so a null
    // BranchInfo is stored without complaint.
    if (this.branches == null) {
      this.branches = new ArrayList<>();
    }
    this.branches.add(branchesItem);
    return this;
  }

  /**
   * Список веток
   * @return branches
  */
  @Valid 
  @Schema(name = "branches", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "branches", required = false)
  public List<@Valid BranchInfo> getBranches() {
    // Hands out the live list, so edits by the caller show up in this object and in any other
    // object sharing the same list.
    return branches;
  }

  public void setBranches(List<@Valid BranchInfo> branches) {
    this.branches = branches;
  }

  public GitRepositoryInfo isSync(Boolean isSync) {
    this.isSync = isSync;
    return this;
  }

  /**
   * Синхронизирован ли с remote
   * @return isSync
  */
  
  @Schema(name = "isSync", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty(value = "isSync", required = false)
  public Boolean getIsSync() {
    return isSync;
  }

  public void setIsSync(Boolean isSync) {
    this.isSync = isSync;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GitRepositoryInfo gitRepositoryInfo = (GitRepositoryInfo) o;
    // The lists compare with List.equals, so the same files or branches in a different order make
    // the objects unequal, and BranchInfo's own equals decides each branch comparison.
    return Objects.equals(repositoryName, gitRepositoryInfo.repositoryName) &&
        Objects.equals(repositoryId, gitRepositoryInfo.repositoryId) &&
        Objects.equals(hasLocalRepository, gitRepositoryInfo.hasLocalRepository) &&
        Objects.equals(localRepositoryPath, gitRepositoryInfo.localRepositoryPath) &&
        Objects.equals(hasUncommittedChanges, gitRepositoryInfo.hasUncommittedChanges) &&
        Objects.equals(hasUnsavedFileChanges, gitRepositoryInfo.hasUnsavedFileChanges) &&
        Objects.equals(unsavedFiles, gitRepositoryInfo.unsavedFiles) &&
        Objects.equals(branches, gitRepositoryInfo.branches) &&
        Objects.equals(isSync, gitRepositoryInfo.isSync);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, so equal objects always share a hash code;
    // because the lists are included, changing a list's contents changes the hash of an object
    // already stored in a hash set.
    return Objects.hash(repositoryName, repositoryId, hasLocalRepository, localRepositoryPath, hasUncommittedChanges, hasUnsavedFileChanges, unsavedFiles, branches, isSync);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GitRepositoryInfo {\n");
    sb.append("    repositoryName: ").append(toIndentedString(repositoryName)).append("\n");
    sb.append("    repositoryId: ").append(toIndentedString(repositoryId)).append("\n");
    sb.append("    hasLocalRepository: ").append(toIndentedString(hasLocalRepository)).append("\n");
    sb.append("    localRepositoryPath: ").append(toIndentedString(localRepositoryPath)).append("\n");
    sb.append("    hasUncommittedChanges: ").append(toIndentedString(hasUncommittedChanges)).append("\n");
    sb.append("    hasUnsavedFileChanges: ").append(toIndentedString(hasUnsavedFileChanges)).append("\n");
    // Lists print through their own toString, for example [README.md, openapi.yaml], and any line
    // breaks inside a BranchInfo's text gain the four-space indent.
    sb.append("    unsavedFiles: ").append(toIndentedString(unsavedFiles)).append("\n");
    sb.append("    branches: ").append(toIndentedString(branches)).append("\n");
    sb.append("    isSync: ").append(toIndentedString(isSync)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field or list prints as the text null rather than causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Create a builder with no initialized field.
   */
  public static class Builder {
    /**
     * The object under construction; build hands out this same reference and then clears the
     * field.
     */
    private GitRepositoryInfo instance;

    public Builder() {
      this(new GitRepositoryInfo());
    }

    protected Builder(GitRepositoryInfo instance) {
      this.instance = instance;
    }

    /**
     * Copies field by field through the setters; the two lists are assigned rather than copied, so
     * after toBuilder an item added to either object's list shows up in both.
     */
    protected Builder copyOf(GitRepositoryInfo value) { 
      this.instance.setRepositoryName(value.repositoryName);
      this.instance.setRepositoryId(value.repositoryId);
      this.instance.setHasLocalRepository(value.hasLocalRepository);
      this.instance.setLocalRepositoryPath(value.localRepositoryPath);
      this.instance.setHasUncommittedChanges(value.hasUncommittedChanges);
      this.instance.setHasUnsavedFileChanges(value.hasUnsavedFileChanges);
      this.instance.setUnsavedFiles(value.unsavedFiles);
      this.instance.setBranches(value.branches);
      this.instance.setIsSync(value.isSync);
      return this;
    }


    public GitRepositoryInfo.Builder repositoryName(String repositoryName) {
      this.instance.repositoryName(repositoryName);
      return this;
    }
    
    public GitRepositoryInfo.Builder repositoryId(UUID repositoryId) {
      this.instance.repositoryId(repositoryId);
      return this;
    }
    
    public GitRepositoryInfo.Builder hasLocalRepository(Boolean hasLocalRepository) {
      this.instance.hasLocalRepository(hasLocalRepository);
      return this;
    }
    
    public GitRepositoryInfo.Builder localRepositoryPath(String localRepositoryPath) {
      this.instance.localRepositoryPath(localRepositoryPath);
      return this;
    }
    
    public GitRepositoryInfo.Builder hasUncommittedChanges(Boolean hasUncommittedChanges) {
      this.instance.hasUncommittedChanges(hasUncommittedChanges);
      return this;
    }
    
    public GitRepositoryInfo.Builder hasUnsavedFileChanges(Boolean hasUnsavedFileChanges) {
      this.instance.hasUnsavedFileChanges(hasUnsavedFileChanges);
      return this;
    }
    
    public GitRepositoryInfo.Builder unsavedFiles(List<String> unsavedFiles) {
      // Passes the caller's list straight through, so the built object keeps a reference to it and
      // not a copy.
      this.instance.unsavedFiles(unsavedFiles);
      return this;
    }
    
    public GitRepositoryInfo.Builder branches(List<BranchInfo> branches) {
      this.instance.branches(branches);
      return this;
    }
    
    public GitRepositoryInfo.Builder isSync(Boolean isSync) {
      this.instance.isSync(isSync);
      return this;
    }

    /**
    * returns a built GitRepositoryInfo instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public GitRepositoryInfo build() {
      // The reference is returned before the finally block clears the field, so a second build
      // returns null and any later fluent call throws NullPointerException.
      try {
        return this.instance;
      } finally {
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // After build the field is null, so this prints the builder's class followed by =(null).
      return getClass() + "=(" + instance + ")";
    }
  }

  /**
  * Create a builder with no initialized field (except for the default values).
  */
  public static GitRepositoryInfo.Builder builder() {
    // The no-argument constructor runs the field initializers, so the builder's instance already
    // holds two empty lists; those are the default values meant here.
    return new GitRepositoryInfo.Builder();
  }

  public GitRepositoryInfo.Builder toBuilder() {
    // Copies this object's fields into a new builder; the scalars are immutable, but the two lists
    // stay shared between this object and whatever that builder builds.
    GitRepositoryInfo.Builder builder = new GitRepositoryInfo.Builder();
    return builder.copyOf(this);
  }

}
