/*
 * Contract for listing local and all branches, reading and setting the current branch, and giving
 * the last commit hash.
 */
package pro.drarinia.axenapi.web.service;

import java.util.List;

import pro.drarinia.axenapi.web.model.BranchInfo;

public interface BranchService {

    List<BranchInfo> getLocalBranches();

    List<BranchInfo> getBranches();

    BranchInfo getCurrentBranch();

    String getLastCommitHash();

    void setCurrentBranch(String branch);
}
