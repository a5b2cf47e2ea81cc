package cc.zenmero.host;

import cc.zenmero.boot.attachment.infra.context.AttachmentUserContext;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The host application of the attachment tests: it embeds the attachment service and the starter; its user
 * context takes the tenant from the X-Tenant header.
 */
@SpringBootApplication
public class AttachmentHostApplication {

    @Bean
    public AttachmentUserContext attachmentUserContext() {
        return new AttachmentUserContext() {
            @Override
            public String getTenantId() {
                // With no bound request, or no X-Tenant header, the tenant is null rather than an
                // error.
                ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
                HttpServletRequest request = attributes == null ? null : attributes.getRequest();
                return request == null ? null : request.getHeader("X-Tenant");
            }
        };
    }
}
