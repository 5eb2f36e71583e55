package com.telteno.commons.java.spring.context;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceImportance;
import com.telteno.common.util.ResourceLocalization;
import com.telteno.common.util.ResourceUtils;

import java.util.Locale;
import java.util.Objects;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

/**
 * Can be used for compatibility with Spring Validation API like so:
 * <pre>
 *   &#64;Autowired
 *   private MessageSource messageSource;
 *
 *   &#64;Bean
 *   public Validator validator() {
 *     LocalValidatorFactoryBean bean = new LocalValidatorFactoryBean();
 *     bean.setValidatorFactory(jsr230Validator());
 *     return bean;
 *   }
 *
 *   &#64;Bean
 *   public javax.validation.Validator jsr230Validator() {
 *     HibernateValidatorConfiguration configuration = Validation.byProvider(HibernateValidator.class).configure();
 *     configuration.messageInterpolator(new ParameterMessageInterpolator() {
 *       &#64;Override
 *       public String interpolate(String message, Context context, Locale locale) {
 *         message = messageSource.getMessage(message, new Object[0], locale);
 *         return super.interpolate(message, context, locale);
 *       }
 *     });
 *     return configuration.buildValidatorFactory().getValidator();
 *   }
 * </pre>
 */
public class ResourceUtilsMessageSource implements MessageSource {
  /**
   * Owners are searched in order, and the first one that yields a message wins.
   */
  private final Class<?>[] owners;

  public ResourceUtilsMessageSource(Class<?>... owners) {
    Objects.requireNonNull(owners);
    AssertUtils.checkParamIsNotEmpty(owners);
    AssertUtils.checkContainsNoNulls(owners);
    // Cloned so later changes to the caller's array cannot alter the lookup order.
    this.owners = owners.clone();
  }

  @Override
  public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
    for (var owner : owners) {
      final var message = getMessageInternal(owner, code, args, locale);
      if (message != null) return message;
    }

    // No owner had the code, so the default message is returned. Args are merged in only when
    // non-empty, and a null default with no args comes back as null.
    return parametrizeDefaultMessageIfNeeded(defaultMessage, args, locale);
  }

  @Override
  public String getMessage(String code, Object[] args, Locale locale) {
    for (var owner : owners) {
      final var message = getMessageInternal(owner, code, args, locale);
      if (message != null) return message;
    }

    // A null code gives an empty string rather than a failing lookup.
    if (code == null) return "";

    // Repeats the lookup on the first owner only, this time as REQUIRED and with the code itself
    // passed as fallback.
    return ResourceUtils.getResourceString(owners[0], code, locale, locale, ResourceImportance.REQUIRED, ResourceLocalization.LOCALIZED, code, args);
  }

  @Override
  public String getMessage(MessageSourceResolvable resolvable, Locale locale)
      throws NoSuchMessageException {

    String codes[] = resolvable.getCodes();

    // A resolvable without codes still reaches the default-message and blank-code fallbacks.
    if (codes == null) codes = new String[0];

    final var arguments = resolvable.getArguments();

    // Owners form the outer loop, so any code found in the first owner beats an earlier code found
    // only in a later owner.
    for (var owner : owners) {
      for (var code : codes) {
        final var message = getMessageInternal(owner, code, arguments, locale);
        if (message != null) return message;
      }
    }

    final var defaultMessage = resolvable.getDefaultMessage();

    if (defaultMessage != null) {
      return parametrizeDefaultMessageIfNeeded(defaultMessage, arguments, locale);
    }

    // stantard behavior is to output first notBlank code.
    // if every code is blank then return an empty String
    for (var code : codes) {
      if (StringUtils.isNoneBlank(code)) return code;
    }

    return "";
  }

  private String getMessageInternal(Class<?> owner, String code, Object[] args, Locale locale) {
    // A null code counts as not found, so callers move on to the next owner or fallback.
    if (code == null) return null;

    // The null fallback is what callers test for before trying the next owner.
    return ResourceUtils.getResourceString(owner, code, locale,
        locale, ResourceImportance.OPTIONAL, ResourceLocalization.LOCALIZED,
        null, args);
  }

  private String parametrizeDefaultMessageIfNeeded(String defaultMessage, Object[] arguments, Locale locale) {
    // if the default message can contain the parameters
    // then do merge
    if (arguments != null && arguments.length != 0) {
      defaultMessage = ResourceUtils.parametrizeMessage(defaultMessage, arguments, locale, ResourceLocalization.LOCALIZED);
    }
    return defaultMessage;
  }
}
