package pro.drarinia.axenapi.web.service.git;

public interface GitCommandServiceProvider {
    void checkoutBranch(String branchName);
}
