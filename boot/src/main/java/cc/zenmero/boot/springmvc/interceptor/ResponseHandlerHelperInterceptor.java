/*
 * Gathers four response settings for the matched controller method before it runs and stores each
 * one found in ResponseConfigHolder. Each setting is looked up on the method first and, only when
 * the method lacks it, on the controller class. A setting found on neither is not passed to the
 * holder. Every path returns true, so the request always proceeds.
 */
package cc.zenmero.boot.springmvc.interceptor;

import cc.zenmero.boot.springmvc.ResponseConfigHolder;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributeAllowed;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributes;
import cc.zenmero.boot.springmvc.annotations.ResponseConfig;
import cc.zenmero.boot.springmvc.annotations.ResponseTemplate;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 读取写在类或者方法上的Response处理配置注解，并存入ResponseConfigHolder。方法上的配
 * 置会被优先引用。
 * 
 */
public class ResponseHandlerHelperInterceptor implements HandlerInterceptor {

	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) {
		// Only HandlerMethod handlers expose a method and bean type to read annotations from;
		// other handlers pass through with nothing stored.
		if (!(handler instanceof HandlerMethod)) {
			return true;
		}
		HandlerMethod handlerMethod = (HandlerMethod) handler;
		Method method = handlerMethod.getMethod();
		Class<?> cls = handlerMethod.getBeanType();

		ResponseConfig responseConfig = method
				.getAnnotation(ResponseConfig.class);
		ResponseAttributeAllowed responseAttrConfig = method
				.getAnnotation(ResponseAttributeAllowed.class);
		ResponseAttributes responseAttrsConfig = method
				.getAnnotation(ResponseAttributes.class);
		ResponseTemplate responseTemplate = method
				.getAnnotation(ResponseTemplate.class);

		// Each annotation falls back to the class independently, so a method with only
		// ResponseTemplate still picks up the class's ResponseConfig.
		if (responseConfig == null) {
			responseConfig = cls.getAnnotation(ResponseConfig.class);
		}

		if (responseAttrConfig == null) {
			responseAttrConfig = cls
					.getAnnotation(ResponseAttributeAllowed.class);
		}

		if (responseAttrsConfig == null) {
			responseAttrsConfig = cls.getAnnotation(ResponseAttributes.class);
		}

		if (responseTemplate == null) {
			responseTemplate = cls.getAnnotation(ResponseTemplate.class);
		}

		// A setter is called only for a non-null annotation, so a missing setting never overwrites
		// the holder with null.
		if (responseConfig != null) {
			ResponseConfigHolder.setResponseConfig(responseConfig);
		}

		if (responseAttrConfig != null) {
			ResponseConfigHolder
					.setResponseAttributeAllowedConfig(responseAttrConfig);
		}

		if (responseAttrsConfig != null) {
			ResponseConfigHolder
					.setResponseAttributesConfig(responseAttrsConfig);
		}

		if (responseTemplate != null) {
			ResponseConfigHolder.setResponseTemplate(responseTemplate);
		}

		return true;
	}

}
