/*
 * Spring Data JPA repository for TaskEntity keyed by UUID; all its CRUD and paging methods are
 * inherited from JpaRepository.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.TaskEntity;

@Repository
public interface TaskRepository extends JpaRepository<TaskEntity, UUID> {
}
