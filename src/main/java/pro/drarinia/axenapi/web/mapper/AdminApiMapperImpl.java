package pro.drarinia.axenapi.web.mapper;

import org.springframework.stereotype.Component;

/**
 * Implementation of AdminApiMapper, the bean AdminClientImpl receives.
 */
@Component
public class AdminApiMapperImpl implements AdminApiMapper {
}
