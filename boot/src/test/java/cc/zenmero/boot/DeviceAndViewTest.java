/*
 * Exercises device detection, site preference and device-specific Velocity views in the host
 * application. The first test checks the mobile flag taken from the User-Agent, and checks that a
 * site_preference parameter is stored in a cookie and read back on a later request. The second
 * renders pages through MockMvc. It expects a mobile template for a phone, a normal one for a
 * desktop, and the plain template when no mobile variant exists. The third builds a resolver
 * directly from the factory and calls it outside MockMvc.
 */
package cc.zenmero.boot;

import cc.zenmero.boot.autoconfigure.mobile.DeviceDelegatingViewResolverFactory;
import cc.zenmero.host.HostApplication;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mobile.device.DeviceUtils;
import org.springframework.mobile.device.LiteDeviceResolver;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.velocity.VelocityViewResolver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Devices and site preference from the request, and Velocity views chosen by device.
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DeviceAndViewTest {

    /**
     * A User-Agent that the device resolver treats as mobile; DESKTOP below is not.
     */
    private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148";
    private static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0";
    /**
     * The cookie name used by Spring Mobile's cookie site preference repository; the tests both
     * expect it to be set and send it back.
     */
    private static final String PREFERENCE_COOKIE = "org.springframework.mobile.device.site.CookieSitePreferenceRepository.SITE_PREFERENCE";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private DeviceDelegatingViewResolverFactory factory;

    @Autowired
    private VelocityViewResolver velocityViewResolver;

    @Test
    void resolvesDeviceAndRemembersSitePreference() throws Exception {
        mvc.perform(get("/host/device").header("User-Agent", IPHONE))
                .andExpect(jsonPath("$.data.mobile").value(true));
        // A desktop with site_preference=mobile stays non-mobile but carries a MOBILE preference,
        // which is also written to the cookie.
        mvc.perform(get("/host/device").header("User-Agent", DESKTOP).param("site_preference", "mobile"))
                .andExpect(jsonPath("$.data.mobile").value(false))
                .andExpect(jsonPath("$.data.sitePreference").value("MOBILE"))
                .andExpect(cookie().value(PREFERENCE_COOKIE, "MOBILE"));
        // With only the cookie and no parameter the preference is still MOBILE, so it is read back
        // from the cookie.
        mvc.perform(get("/host/device").header("User-Agent", DESKTOP)
                        .cookie(new javax.servlet.http.Cookie(PREFERENCE_COOKIE, "MOBILE")))
                .andExpect(jsonPath("$.data.sitePreference").value("MOBILE"));
    }

    @Test
    void rendersVelocityViewForTheDeviceWithFallback() throws Exception {
        mvc.perform(get("/page").header("User-Agent", DESKTOP)).andExpect(content().string("normal page zen\n"));
        // Same view name: the phone gets the mobile template and the desktop the normal one.
        mvc.perform(get("/page").header("User-Agent", IPHONE)).andExpect(content().string("mobile page zen\n"));
        // There is no mobile page for plain, yet the phone still gets the plain page, so rendering
        // falls back to the normal template.
        mvc.perform(get("/plain").header("User-Agent", IPHONE)).andExpect(content().string("plain page\n"));
    }

    @Test
    void factoryBuildsResolverFromItsProperties() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("User-Agent", IPHONE);
        // The device is resolved and stored as a request attribute by hand, because this request
        // is never dispatched through the application.
        request.setAttribute(DeviceUtils.CURRENT_DEVICE_ATTRIBUTE, new LiteDeviceResolver().resolveDevice(request));
        // Binds the request to this thread so that the resolver can find it; the finally block
        // unbinds it so that later tests on the same thread do not see it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // The factory wraps the Velocity resolver with order 1. For the phone, page resolves
            // to mobile/page.vm, so the mobile prefix is placed before the .vm suffix.
            AbstractUrlBasedView view = (AbstractUrlBasedView) factory.createViewResolver(velocityViewResolver, 1)
                    .resolveViewName("page", Locale.ROOT);
            assertThat(view.getUrl()).isEqualTo("mobile/page.vm");
            // Null here shows that this resolver alone has no mobile view for plain; the fallback
            // seen in the page test comes from the rest of the resolver chain.
            assertThat(factory.createViewResolver(velocityViewResolver, 1).resolveViewName("plain", Locale.ROOT)).isNull();
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
