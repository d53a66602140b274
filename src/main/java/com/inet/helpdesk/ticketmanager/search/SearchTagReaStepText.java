/*
 * Defines a search tag over a ticket's reaction step texts, turning HTML step text into plain text
 * before it is split into search tokens. The tokenizer hands types 1 and 2 straight to the default
 * text tokenizer. For any other type it accepts either a single step text or a collection of them,
 * merging the tokens of every entry. Phrase checks walk the same collection and convert each entry
 * the same way, so indexing and phrase matching work on identical plain text.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class SearchTagReaStepText extends SearchTag
{
  public static final String KEY = "reasteptext";

  public SearchTagReaStepText()
  {
    // The display label is fetched through a supplier keyed by KEY, so it is looked up only when
    // needed.
    super( KEY, createTokenizer(), 100, () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
  }

  @Nonnull
  private static SearchTokenizer createTokenizer()
  {
    return ( value, type ) -> {
      switch( type )
      {
        case 1:
        case 2:
          return TextSearchTokenizer.DEFAULT.tokens( value, type );
        default:
          // A missing value yields an empty token set rather than an error.
          if( value == null )
          {
            return Collections.emptySet();
          }
          // The exact class is compared, so any value that is not exactly a ReaStepTextVO is
          // treated as a collection of step texts.
          if( value.getClass() == ReaStepTextVO.class )
          {
            // single value from the data cache is a ReaStepTextVO
            ReaStepTextVO stepText = (ReaStepTextVO)value;
            String plainText = getPlainTextFrom( stepText );
            return TextSearchTokenizer.DEFAULT.tokens( plainText, type );
          }
          Set<String> tokens = new HashSet<>();
          Collection<ReaStepTextVO> reaStepTexts = (Collection<ReaStepTextVO>)value;
          for( ReaStepTextVO stepText : reaStepTexts )
          {
            String plainText = getPlainTextFrom( stepText );
            tokens.addAll( TextSearchTokenizer.DEFAULT.tokens( plainText, type ) );
          }
          return tokens;
      }
    };
  }

  private static String getPlainTextFrom( ReaStepTextVO stepText )
  {
    if( stepText.hasHtmlContent() )
    {
      return HtmlConverter.html2text( stepText.getText() );
    }
    return stepText.getText();
  }

  @Override
  public boolean isPhraseContainsIn( String normalizePhrase, Object val )
  {
    // Expects a collection of step texts and returns true at the first step whose plain text
    // contains the phrase, false if none does or the collection is empty.
    for( ReaStepTextVO stepText : (Collection<ReaStepTextVO>)val )
    {
      String plainText = getPlainTextFrom( stepText );
      if( super.isPhraseContainsIn( normalizePhrase, plainText ) )
      {
        return true;
      }
    }
    return false;
  }
}
